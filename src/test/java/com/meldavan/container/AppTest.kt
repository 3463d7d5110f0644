/*
 * Shared Robolectric harness for the activity tests. Each test gets a fresh server whose route
 * table subclasses extend before calling start or startResolved, plus an update_api seeded to
 * point at it. Helpers build JSON, zip and PNG answers and read back what the app sent the page.
 * The app's network work finishes on other threads while its main-thread results wait in the
 * looper. For that reason waitFor alternates idling the looper with short sleeps.
 */
package com.meldavan.container

import android.graphics.Bitmap
import android.os.Looper
import android.webkit.WebView
import android.widget.TextView
import com.blankj.utilcode.util.CacheDiskUtils
import com.google.gson.Gson
import com.meldavan.container.ui.ContainerActivity
import com.meldavan.container.ui.web.CommonJavaScriptInterface
import java.io.ByteArrayOutputStream
import java.net.InetAddress
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest
import okio.Buffer
import org.junit.After
import org.junit.Before
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowToast

/**
 * Starts ContainerActivity as Android does, against a local server on port 80 (the app keeps scheme and host
 * only of the addresses it resolves). The server answers by the longest matching path prefix.
 */
@RunWith(RobolectricTestRunner::class)
abstract class AppTest {
    protected val server = MockWebServer()
    /**
     * Maps a path prefix to an answer factory; the factory runs once per request, so a test can
     * set flags or vary answers inside it.
     */
    protected val routes = mutableMapOf<String, () -> MockResponse>()
    protected val cache: CacheDiskUtils get() = CacheDiskUtils.getInstance("cache")
    protected lateinit var controller: ActivityController<ContainerActivity>
    protected val activity: ContainerActivity get() = controller.get()
    protected val webView: WebView get() = activity.findViewById(R.id.web_view)
    /**
     * The object the activity registered under "android", cast so tests can call its methods as
     * the page would.
     */
    protected val bridge get() = shadowOf(webView).getJavascriptInterface("android") as CommonJavaScriptInterface

    @Before
    fun startServer() {
        server.dispatcher = object : Dispatcher() {
            // With both "/" and "/gov/api/download" present, a path like
            // /gov/api/download?cate_id=10 matches the longer key. Any path matching no key gets
            // 404.
            override fun dispatch(request: RecordedRequest) = routes.entries.sortedByDescending { it.key.length }
                .firstOrNull { request.path!!.startsWith(it.key) }?.value?.invoke() ?: MockResponse().setResponseCode(404)
        }
        server.start(InetAddress.getByName("127.0.0.1"), 80)
        // Every other path answers 200 with an empty body, so domain probes succeed unless a test
        // replaces this route.
        routes["/"] = { MockResponse() }
        routes["/gov/api/download"] = { json(versionAnswer()) }
        // Points the app's version check at this server before the activity starts.
        cache.put("update_api", "http://127.0.0.1/gov/api/download?cate_id=10&platform=2&update_method=2")
    }

    @After
    fun stop() {
        // Only a test that started the activity has a controller; its activity is taken through
        // pause, stop and destroy before the server shuts down.
        if (::controller.isInitialized) controller.pause().stop().destroy()
        server.shutdown()
    }

    /**
     * In these tests, the default answer leads to no update dialog, while a larger number such as
     * 6000 does. h5Api lists the domains the app will probe.
     */
    protected fun versionAnswer(versionNum: Int = 5139, isForce: Int = 0, h5Api: List<String> = listOf("http://127.0.0.1")) = mapOf(
        "code" to 200,
        "data" to mapOf(
            "version_num" to versionNum, "version" to "5.2.0", "content" to "修复问题", "is_force" to isForce,
            "download" to "/h5.zip", "download_url" to "http://127.0.0.1/app.apk", "backup_api" to listOf("http://127.0.0.1/b"),
            "h5_api" to h5Api, "chatUrl" to "http://chat.test", "chatImgUrl" to "http://img.test"
        )
    )

    /**
     * Serializes any map or list with Gson as an application/json body.
     */
    protected fun json(body: Any) = MockResponse().setHeader("Content-Type", "application/json").setBody(Gson().toJson(body))

    /** A zip that unzips to h5_dafacp/index.html, as the app's localPath expects. */
    protected fun zip(): MockResponse {
        val bytes = ByteArrayOutputStream()
        ZipOutputStream(bytes).use {
            it.putNextEntry(ZipEntry("h5_dafacp/index.html"))
            it.write("<html>updated</html>".toByteArray())
        }
        // The zip bytes go in through a Buffer so the body stays binary.
        return MockResponse().setBody(Buffer().write(bytes.toByteArray()))
    }

    protected fun png(): ByteArray {
        val out = ByteArrayOutputStream()
        // A 4×4 ARGB bitmap compressed to PNG gives a small, valid image.
        Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out)
        return out.toByteArray()
    }

    protected fun start(): ContainerActivity {
        // setup() takes the activity through create, start, resume and visible, so it is on screen
        // when this returns.
        controller = Robolectric.buildActivity(ContainerActivity::class.java).setup()
        return activity
    }

    /** Starts and waits until the page has been told its domains. */
    protected fun startResolved(): ContainerActivity = start().also { waitFor { lastEvent()["event"] == "set-base-domain" } }

    /** The last event the app handed to the page's transferData. */
    protected fun lastEvent(): Map<*, *> {
        // Only the last evaluated script counts: a later script that is not transferData hides
        // earlier events and yields an empty map.
        val script = shadowOf(webView).lastEvaluatedJavascript ?: return emptyMap<Any, Any>()
        if (!script.startsWith("transferData(")) return emptyMap<Any, Any>()
        // The argument is a JSON string literal holding JSON, so it is decoded twice, first to the
        // inner text and then to a map; numbers in that map come back as Double.
        val json = Gson().fromJson(script.removePrefix("transferData(").removeSuffix(");"), String::class.java)
        return Gson().fromJson(json, Map::class.java)
    }

    /** The latest toast's text, also for utilcode's ToastUtils, which shows its own view. */
    protected fun toast(): String? {
        val latest = ShadowToast.getLatestToast() ?: return null
        // A toast with its own view has no shadow text, so the fallback reads that view's
        // android.R.id.message TextView.
        return ShadowToast.getTextOfLatestToast() ?: latest.view!!.findViewById<TextView>(android.R.id.message).text.toString()
    }

    /** Runs the main looper, as the device would, until [condition] holds. */
    protected fun waitFor(condition: () -> Boolean) {
        // After 10 seconds check throws IllegalStateException, so a condition that never holds
        // fails the test instead of hanging it.
        val end = System.currentTimeMillis() + 10_000
        while (!condition()) {
            check(System.currentTimeMillis() < end) { "condition not met in time" }
            shadowOf(Looper.getMainLooper()).idle()
            // The sleep gives background threads time between idles; each round costs at least 20
            // ms.
            Thread.sleep(20)
        }
    }
}
