/*
 * Exercises ContainerActivity's start-up and lifecycle against the local server. It covers the
 * splash and its countdown, storing the version answer, and telling the page its domains. It also
 * covers falling back to saved update addresses and reachable domains, the optional and forced
 * update dialog, zip and APK updates, the no-network and lost-network dialogs, and Back. Timers
 * are driven by advancing the main looper by hand, and network results are awaited with waitFor.
 */
package com.meldavan.container.ui

import android.app.AlertDialog
import android.content.Intent
import android.net.ConnectivityManager
import android.net.NetworkInfo
import android.os.Looper
import android.provider.Settings
import android.view.View
import android.widget.TextView
import androidx.fragment.app.DialogFragment
import androidx.lifecycle.ViewModelProvider
import com.meldavan.container.AppTest
import com.meldavan.container.R
import com.meldavan.container.util.SharedPrefsUtil
import java.io.File
import java.time.Duration
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowNetworkInfo

class ContainerActivityTest : AppTest() {

    /**
     * null until the version answer makes the activity show VersionsUpdateDialog, and again once
     * the dialog is dismissed.
     */
    private val dialog get() = activity.supportFragmentManager.findFragmentByTag("VersionsUpdateDialog") as DialogFragment?
    private fun dialogView(id: Int) = dialog!!.requireView().findViewById<View>(id)
    /**
     * Counts every request the server has seen, probes included, so tests compare it before and
     * after an action to detect a new round of checks.
     */
    private fun versionRequests() = server.requestCount

    /**
     * The bundled asset page is expected to load before any network answer arrives.
     */
    @Test
    fun startsWithSplashWebViewAndCountdown() {
        start()
        assertEquals(View.VISIBLE, activity.findViewById<View>(R.id.splash).visibility)
        assertEquals(View.VISIBLE, activity.findViewById<View>(R.id.remainSecond).visibility)
        assertEquals("file:///android_asset/h5_dafacp/index.html", shadowOf(webView).lastLoadedUrl)
    }

    /**
     * Three one-second steps of the main looper run the countdown's timers; the connectivity
     * receiver is expected only once the countdown ends.
     */
    @Test
    fun countdownHidesSplashThenRegistersNetworkReceiver() {
        start()
        repeat(3) { shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1)) }
        assertEquals(View.GONE, activity.findViewById<View>(R.id.splash).visibility)
        assertEquals(View.GONE, activity.findViewById<View>(R.id.remainSecond).visibility)
        assertTrue(shadowOf(activity.application).registeredReceivers.any {
            it.intentFilter.hasAction(ConnectivityManager.CONNECTIVITY_ACTION)
        })
    }

    /**
     * A tap on remainSecond one second in is expected to hide the splash at once.
     */
    @Test
    fun tapOnCountdownSkipsSplash() {
        start()
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
        activity.findViewById<View>(R.id.remainSecond).performClick()
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(View.GONE, activity.findViewById<View>(R.id.splash).visibility)
    }

    /**
     * baseUrl keeps the h5_api entry's scheme and host, and the one-entry backup_api list is
     * stored as its single string. The popup event is expected about 1.5 seconds of looper time
     * after the domains.
     */
    @Test
    fun answerIsStoredAndPageGetsDomainsThenPopupMessage() {
        startResolved()
        assertEquals("http://127.0.0.1", cache.getString("baseUrl"))
        assertEquals("http://chat.test", cache.getString("chat_api"))
        assertEquals("http://img.test", cache.getString("img_api"))
        assertEquals("http://127.0.0.1/b", cache.getString("backup_api"))
        assertEquals(mapOf("apiUrl" to "http://127.0.0.1", "chatUrl" to "http://chat.test", "chatImgUrl" to "http://img.test"),
            lastEvent()["data"])
        assertNull(dialog)
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1500))
        assertEquals("show-message-popup", lastEvent()["event"])
    }

    /**
     * update_api points at a path that the "/" route answers with an empty 200 body rather than a
     * version reply, so the app is expected to fall back to the saved backup_api_link entry. The
     * first h5_api entry, at port 1, is unreachable, so the second one is expected to become
     * baseUrl.
     */
    @Test
    fun failingUpdateApiAndDomainFallBackToSavedOnes() {
        val backup = "http://127.0.0.1/gov/api/download?backup=1"
        SharedPrefsUtil.saveStringArray("backup_api_link", listOf(backup))
        cache.put("update_api", "http://127.0.0.1/missing")
        routes["/gov/api/download"] = { json(versionAnswer(h5Api = listOf("http://127.0.0.1:1", "http://127.0.0.1"))) }
        startResolved()
        assertEquals(backup, cache.getString("update_api"))
        assertEquals("http://127.0.0.1", cache.getString("baseUrl"))
    }

    /**
     * For an optional update, the title reads the version string with 版本 appended and exit stays
     * hidden; closing the dialog is expected to lead on to the page's message popup.
     */
    @Test
    fun newerVersionShowsDialogWhoseCloseTellsPage() {
        routes["/gov/api/download"] = { json(versionAnswer(6000)) }
        startResolved()
        assertEquals("5.2.0版本", (dialogView(R.id.textView55) as TextView).text.toString())
        assertEquals(View.GONE, dialogView(R.id.exit).visibility)
        dialogView(R.id.dismiss).performClick()
        waitFor { dialog == null }
        assertEquals("show-message-popup", lastEvent()["event"])
    }

    /**
     * For a forced update, only exit is shown, and it finishes the activity.
     */
    @Test
    fun forcedUpdateHidesCloseControlsAndExitLeaves() {
        routes["/gov/api/download"] = { json(versionAnswer(6000, isForce = 1)) }
        startResolved()
        assertEquals(View.GONE, dialogView(R.id.dismiss).visibility)
        assertEquals(View.GONE, dialogView(R.id.txtDismiss).visibility)
        assertEquals(View.VISIBLE, dialogView(R.id.exit).visibility)
        dialogView(R.id.exit).performClick()
        assertTrue(activity.isFinishing)
    }

    @Test
    fun updateUnzipsIntoFilesAndReloadsUnzippedPage() {
        routes["/gov/api/download"] = { json(versionAnswer(6000)) }
        routes["/h5.zip"] = { zip() }
        startResolved()
        dialogView(R.id.update).performClick()
        waitFor { dialog == null }
        val page = File(activity.filesDir, "h5_dafacp/index.html")
        assertEquals("<html>updated</html>", page.readText())
        assertEquals("6000", cache.getString("version"))
        assertEquals(page.absolutePath, shadowOf(webView).lastLoadedUrl)
    }

    /**
     * A 404 for the zip is expected to make the app request the APK from download_url instead; the
     * route factory sets the flag when that request arrives.
     */
    @Test
    fun failedZipDownloadFallsBackToApk() {
        var apkAsked = false
        routes["/gov/api/download"] = { json(versionAnswer(6000)) }
        routes["/h5.zip"] = { MockResponse404() }
        routes["/app.apk"] = { apkAsked = true; okhttp3.mockwebserver.MockResponse().setBody("apk") }
        startResolved()
        dialogView(R.id.update).performClick()
        waitFor { apkAsked }
    }

    /**
     * An IP-address host is rewritten to http with the trailing slash dropped, while a host name
     * keeps https.
     */
    @Test
    fun ipAddressesAreReachedOverHttpAndNamesKeepTheirScheme() {
        start()
        val viewModel = ViewModelProvider(activity)[ContainerViewModel::class.java]
        assertEquals("http://127.0.0.1", viewModel.getBaseDomain("https://127.0.0.1/"))
        assertEquals("https://a.test", viewModel.getBaseDomain("https://a.test/"))
    }

    /**
     * With "/" answering 404, every domain probe fails and the network dialog appears; its confirm
     * button is expected to start another check, seen as new requests.
     */
    @Test
    fun noReachableDomainShowsNetworkDialogWhoseConfirmChecksAgain() {
        routes["/"] = { MockResponse404() }
        start()
        waitFor { ShadowAlertDialog.getLatestAlertDialog() != null }
        val alert = ShadowAlertDialog.getLatestAlertDialog()
        assertEquals("网络异常\n建议切换网络后再次尝试", shadowOf(alert).message.toString())
        val before = versionRequests()
        alert.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        waitFor { versionRequests() > before }
    }

    /**
     * A cached baseUrl that fails its probe is expected to lead to a page reload.
     */
    @Test
    fun deadBaseUrlStartsNewCheckAndReload() {
        routes["/"] = { MockResponse404() }
        cache.put("baseUrl", "http://127.0.0.1")
        start()
        waitFor { shadowOf(webView).reloadInvocations > 0 }
    }

    /**
     * A null active network stands for lost connectivity, and the broadcast reaches the receiver
     * the activity registered. Confirming the dialog opens system settings. Restoring a connected
     * Wi-Fi network and broadcasting again is expected to start a new check.
     */
    @Test
    fun lostNetworkAsksForSettingsAndItsReturnChecksAgain() {
        startResolved()
        bridge.hideSplash()
        val connectivity = shadowOf(activity.getSystemService(ConnectivityManager::class.java))
        connectivity.setActiveNetworkInfo(null)
        activity.sendBroadcast(Intent(ConnectivityManager.CONNECTIVITY_ACTION))
        waitFor { ShadowAlertDialog.getLatestAlertDialog() != null }
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(Settings.ACTION_SETTINGS, shadowOf(activity).nextStartedActivity.action)
        val before = versionRequests()
        connectivity.setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
            ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED))
        activity.sendBroadcast(Intent(ConnectivityManager.CONNECTIVITY_ACTION))
        waitFor { versionRequests() > before }
    }

    /**
     * Robolectric's WebView keeps no real history, so canGoBack is set by hand.
     */
    @Test
    fun backGoesBackInPageHistoryElseLeaves() {
        start()
        shadowOf(webView).setCanGoBack(true)
        activity.onBackPressed()
        assertEquals(1, shadowOf(webView).goBackInvocations)
        shadowOf(webView).setCanGoBack(false)
        activity.onBackPressed()
        assertTrue(activity.isFinishing)
    }

    /**
     * Builds a new 404 response each time a route calls it.
     */
    private fun MockResponse404() = okhttp3.mockwebserver.MockResponse().setResponseCode(404)
}
