package com.meldavan.container

import android.app.Dialog
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.webkit.ValueCallback
import android.webkit.WebView
import android.widget.TextView
import com.blankj.utilcode.util.CacheDiskUtils
import com.drake.net.NetConfig
import com.meldavan.container.ui.ContainerActivity
import java.time.Duration
import java.util.concurrent.LinkedBlockingQueue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowProcess
import org.robolectric.shadows.ShadowToast
import org.robolectric.shadows.ShadowWebView

/**
 * Example, not a test: plays the web page's part, since Robolectric's WebView runs no JavaScript. Robolectric
 * starts the app from its manifest against the server given by -Dserver; each line on standard input is a bridge
 * call as the page makes it ("userLogin {...}", "openInnerBrowser http://x true"). It prints what the app evaluates
 * in the page, the pages it loads, its dialogs, toasts and started activities, until standard input ends.
 */
@RunWith(RobolectricTestRunner::class)
@Config(shadows = [ConsoleExample.PageWebView::class])
class ConsoleExample {

    /**
     * Echoes each script the app evaluates and each URL it loads, then calls the plain shadow so
     * lastEvaluatedJavascript and lastLoadedUrl still hold.
     */
    @Implements(WebView::class)
    class PageWebView : ShadowWebView() {
        @Implementation
        override fun evaluateJavascript(script: String, callback: ValueCallback<String>?) {
            say("page <- $script")
            super.evaluateJavascript(script, callback)
        }

        @Implementation
        override fun loadUrl(url: String) {
            say("load   $url")
            super.loadUrl(url)
        }
    }

    @Test
    fun run() {
        // utilcode reads /proc/<pid>/cmdline: give it this process's
        ShadowProcess.setPid(ProcessHandle.current().pid().toInt())
        val server = System.getProperty("server")
        CacheDiskUtils.getInstance("cache").put("update_api", "$server/gov/api/download?cate_id=10&platform=2&update_method=2")
        // Robolectric has already run ContainerApplication.onCreate, so this replaces the host set
        // there.
        NetConfig.host = server
        val lines = LinkedBlockingQueue<String>()
        // Reading blocks, so it runs on its own thread and the loop below keeps driving the main
        // looper. As a daemon, the thread cannot keep the JVM alive.
        Thread {
            // The "calls" property can name a file to read instead of standard input.
            java.io.File(System.getProperty("calls", "/dev/stdin")).bufferedReader().forEachLine { lines.put(it) }
            lines.put(END)
        }.apply { isDaemon = true }.start()

        val activity = Robolectric.buildActivity(ContainerActivity::class.java).setup().get()
        val bridge = shadowOf(activity.findViewById<WebView>(R.id.web_view)).getJavascriptInterface("android")
        var clock = System.nanoTime()
        var dialog: Dialog? = null
        var toast: Any? = null
        while (true) {
            Thread.sleep(20)
            val now = System.nanoTime()
            // The main looper is paused under Robolectric. Advancing it by the real time elapsed
            // lets delayed posts, such as the splash countdown, run at wall-clock pace.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofNanos(now - clock))
            clock = now
            // Each dialog is reported once, and only while it is showing.
            ShadowDialog.getLatestDialog()?.takeIf { it !== dialog && it.isShowing }?.let {
                dialog = it
                say("dialog ${texts(it.window!!.decorView)}")
            }
            ShadowToast.getLatestToast()?.takeIf { it !== toast }?.let {
                toast = it
                // Toasts with their own view, as utilcode's ToastUtils shows them, have no shadow
                // text, so their visible texts are collected instead.
                say("toast  ${ShadowToast.getTextOfLatestToast() ?: texts(it.view!!)}")
            }
            // nextStartedActivity returns null when the queue is empty, which ends the sequence,
            // so every started activity is printed once.
            generateSequence { shadowOf(RuntimeEnvironment.getApplication()).nextStartedActivity }
                .forEach { say("start  $it ${it.extras?.keySet()?.associateWith { key -> it.extras!!.get(key) } ?: ""}") }
            // Like a person at the page, the next call waits until the app has been quiet for a while
            if (now - lastOutput < QUIET_NANOS) continue
            // poll never blocks, so the looper keeps running while no line is waiting.
            val line = lines.poll() ?: continue
            if (line == END) break
            if (line.isNotBlank()) call(bridge, line.trim())
        }
        say("standard input ended")
    }

    /** Calls the bridge method named first on the line with the rest as its arguments. */
    private fun call(bridge: Any, line: String) {
        val name = line.substringBefore(' ')
        // The first method with this name is taken, so overloads are not told apart.
        val method = bridge.javaClass.methods.firstOrNull { it.name == name }
            ?: return say("no bridge method $name")
        val rest = line.substringAfter(' ', "")
        val words = if (method.parameterCount == 1) listOf(rest) else rest.split(' ')
        // Only "true", in any case, is true. Every other word is false.
        val args = method.parameterTypes.mapIndexed { i, type ->
            if (type == Boolean::class.javaPrimitiveType) words[i].toBoolean() else words[i]
        }
        say("call   $line")
        method.invoke(bridge, *args.toTypedArray())
    }

    /**
     * Collects visible texts depth-first. A hidden view hides its whole subtree.
     */
    private fun texts(view: View): List<String> = when {
        view.visibility != View.VISIBLE -> emptyList()
        view is TextView -> listOf(view.text.toString()).filter { it.isNotEmpty() }
        view is ViewGroup -> (0 until view.childCount).flatMap { texts(view.getChildAt(it)) }
        else -> emptyList()
    }

    private companion object {
        /**
         * A line holding just NUL would also end the run.
         */
        const val END = "\u0000"
        const val QUIET_NANOS = 2_000_000_000L
        /**
         * Counting starts when the class loads, so the first call also waits out the quiet time.
         */
        var lastOutput = System.nanoTime()

        fun say(text: String) {
            println(text)
            lastOutput = System.nanoTime()
        }
    }
}
