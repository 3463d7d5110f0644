/*
 * Calls the JavaScript bridge's methods straight from the tests and checks their effect on the
 * main activity, the in-app browser and app state. The tests drain the main looper with idle
 * before asserting on work the bridge posts, while network work is awaited with waitFor. Requests
 * go to routes on a local mock server. hotUpdate fetches the HOT_UPDATE path, which returns the
 * offered version and zip URL, then downloads and unzips the zip into h5_dafacp, stores h5_version
 * in mmkv and reloads the page.
 */
package com.meldavan.container.ui.web

import android.content.ClipboardManager
import android.content.Intent
import android.content.pm.ActivityInfo
import android.graphics.Color
import android.os.Looper
import android.view.View
import com.drake.net.NetConfig
import com.meldavan.container.AppTest
import com.meldavan.container.ContainerApplication
import com.meldavan.container.R
import java.io.File
import okhttp3.mockwebserver.MockResponse
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf

class BridgeTest : AppTest() {

    private fun idle() = shadowOf(Looper.getMainLooper()).idle()

    @Test
    fun hideSplashThenStatusBarColorApplies() {
        start()
        bridge.statusBarColor("#00ff00")
        idle()
        // Before hideSplash the requested color is not applied: the bar keeps #7aceff until the
        // splash is gone, and only then does #ff0000 take effect.
        assertEquals(Color.parseColor("#7aceff"), activity.window.statusBarColor)
        bridge.hideSplash()
        idle()
        assertEquals(View.GONE, activity.findViewById<View>(R.id.splash).visibility)
        assertEquals(View.GONE, activity.findViewById<View>(R.id.remainSecond).visibility)
        bridge.statusBarColor("#ff0000")
        idle()
        assertEquals(Color.RED, activity.window.statusBarColor)
    }

    @Test
    fun innerBrowserAndGameOpenWebViewActivityInAskedOrientation() {
        start()
        // openInnerBrowser is asked for landscape and openThirdPartyGame for portrait; each must
        // start WebViewActivity loading the URL in that orientation.
        for (landscape in listOf(true, false)) {
            if (landscape) bridge.openInnerBrowser("http://a.test/", true) else bridge.openThirdPartyGame("http://a.test/", false)
            idle()
            val intent = shadowOf(activity).nextStartedActivity
            val browser = Robolectric.buildActivity(WebViewActivity::class.java, intent).setup().get()
            assertEquals(if (landscape) ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE else ActivityInfo.SCREEN_ORIENTATION_PORTRAIT,
                browser.requestedOrientation)
            assertEquals("http://a.test/", shadowOf(browser.findViewById<android.webkit.WebView>(R.id.webView)).lastLoadedUrl)
        }
    }

    @Test
    fun innerBrowserBackGoesBackElseCloses() {
        val intent = Intent(Intent.ACTION_VIEW).putExtra("url", "http://a.test/")
        val browser = Robolectric.buildActivity(WebViewActivity::class.java, intent).setup().get()
        val page = shadowOf(browser.findViewById<android.webkit.WebView>(R.id.webView))
        // With history the back press calls goBack once; without history it finishes the activity.
        page.setCanGoBack(true)
        browser.onBackPressed()
        assertEquals(1, page.goBackInvocations)
        page.setCanGoBack(false)
        browser.onBackPressed()
        assertTrue(browser.isFinishing)
    }

    @Test
    fun systemBrowserClipboardCacheRefreshAndRotate() {
        start()
        bridge.openSystemBrowser("http://b.test/")
        val view = shadowOf(activity).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, view.action)
        assertEquals("http://b.test/", view.dataString)

        val clipboard = activity.getSystemService(ClipboardManager::class.java)
        bridge.copyToClipboard("abc")
        // The empty copy is ignored, so the clipboard still holds abc afterwards.
        bridge.copyToClipboard("")
        idle()
        assertEquals("abc", clipboard.primaryClip!!.getItemAt(0).text)

        // A file dropped into cacheDir must be gone after clearCache.
        val cached = File(activity.cacheDir, "old").apply { writeText("x") }
        bridge.clearCache()
        idle()
        assertFalse(cached.exists())

        bridge.refresh()
        idle()
        assertEquals(1, shadowOf(webView).reloadInvocations)

        bridge.rotate(true)
        idle()
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE, activity.requestedOrientation)
    }

    @Test
    fun saveToAlbumSavesTheImage() {
        routes["/img.png"] = { MockResponse().setHeader("Content-Type", "image/png").setBody(okio.Buffer().write(png())) }
        start()
        bridge.saveToAlbum("http://127.0.0.1/img.png")
        waitFor { toast() == "已保存到相册" }
    }

    @Test
    fun missingWeChatIsTold() {
        start()
        bridge.openWx()
        waitFor { toast() == "抱歉，未安装微信" }
    }

    @Test
    fun backAndFinishLeave() {
        start()
        bridge.back()
        assertTrue(activity.isFinishing)
    }

    @Test
    fun hotUpdateDownloadsUnzipsStoresVersionAndReloads() {
        // Version 2 is offered while h5_version still reads its default 0; the wait ends once it
        // reads 2, and then the unzipped index.html, a full and hidden progress bar and one reload
        // are checked.
        routes[HOT_UPDATE] = { json(mapOf("code" to 0, "data" to mapOf("version" to "2", "url" to "http://127.0.0.1/h5.zip"))) }
        routes["/h5.zip"] = { zip() }
        start()
        bridge.hotUpdate()
        waitFor { ContainerApplication.mmkv.decodeString("h5_version", "0") == "2" }
        assertTrue(File(activity.filesDir, "h5_dafacp/index.html").exists())
        val progress = ContainerApplication.downloadZipProgressBar!!
        assertEquals(100, progress.progress)
        assertEquals(View.GONE, progress.visibility)
        waitFor { shadowOf(webView).reloadInvocations == 1 }
        assertEquals("热更新成功", toast())
    }

    @Test
    fun hotUpdateNotNewerOrNotOfferedOnlyTells() {
        // The stored and offered versions are both 5, so no download starts; a code of 1 means no
        // update is offered at all. Neither round requests the zip.
        ContainerApplication.mmkv.encode("h5_version", "5")
        routes[HOT_UPDATE] = { json(mapOf("code" to 0, "data" to mapOf("version" to "5", "url" to "http://127.0.0.1/h5.zip"))) }
        start()
        bridge.hotUpdate()
        waitFor { toast() == "已经是最新版本" }
        routes[HOT_UPDATE] = { json(mapOf("code" to 1)) }
        bridge.hotUpdate()
        waitFor { toast() == "没有热更新版本可用" }
        assertEquals(0, server.requestCount { it == "/h5.zip" })
    }

    @Test
    fun failedHotUpdateDownloadHidesProgress() {
        var asked = false
        routes[HOT_UPDATE] = { json(mapOf("code" to 0, "data" to mapOf("version" to "2", "url" to "http://127.0.0.1/h5.zip"))) }
        // A 404 for the zip must still hide the progress bar and leave the stored version at the
        // default 0.
        routes["/h5.zip"] = { asked = true; MockResponse().setResponseCode(404) }
        start()
        bridge.hotUpdate()
        waitFor { asked && ContainerApplication.downloadZipProgressBar!!.visibility == View.GONE }
        assertEquals("0", ContainerApplication.mmkv.decodeString("h5_version", "0"))
    }

    /**
     * takeRequest with a zero timeout returns null once no recorded request is left, which ends
     * the sequence; the requests it reads are removed, so a later call counts only newer ones.
     */
    private fun okhttp3.mockwebserver.MockWebServer.requestCount(match: (String) -> Boolean) =
        generateSequence { takeRequest(0, java.util.concurrent.TimeUnit.SECONDS) }.count { match(it.path!!) }

    private companion object {
        /**
         * The exact path and query that key the routes map for the hot update lookup.
         */
        const val HOT_UPDATE = "/gov/api/download?cate_id=10&platform=2&update_method=1"
    }

    init {
        NetConfig.host = "http://127.0.0.1"
    }
}
