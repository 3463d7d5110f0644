/*
 * Checks how the main activity's WebView answers page requests under Robolectric. It covers file
 * chooser callbacks from the gallery and camera, links and downloads that leave the app, saving
 * data: and remote images, copying on long press, and loading an unzipped local page.
 * showFileChooser calls the chrome client's onShowFileChooser directly and records what its
 * callback receives in chosen and how often in answers. answer feeds a result back for the
 * activity last started, standing in for the gallery, camera or scanner. The camera tests rely on
 * answers to show that a later, unrelated result does not call a finished callback a second time.
 */
package com.meldavan.container.ui

import android.Manifest
import android.app.Activity
import android.app.Application
import android.content.ClipData
import android.content.ClipboardManager
import android.content.Intent
import android.content.pm.ActivityInfo
import android.content.pm.ResolveInfo
import android.net.Uri
import android.os.Looper
import android.provider.MediaStore
import android.webkit.ValueCallback
import android.webkit.WebChromeClient
import android.webkit.WebResourceRequest
import android.webkit.WebView
import com.meldavan.container.AppTest
import java.io.File
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

class WebViewTest : AppTest() {

    /**
     * Starts as an empty array rather than null, so assertNull proves the callback was really
     * handed null.
     */
    private var chosen: Array<Uri>? = arrayOf()
    private var answers = 0

    /**
     * capture picks between the camera path and the gallery path; the other parameters ask for
     * several files of any image type.
     */
    private fun showFileChooser(capture: Boolean) {
        val params = object : WebChromeClient.FileChooserParams() {
            override fun getMode() = MODE_OPEN_MULTIPLE
            override fun getAcceptTypes() = arrayOf("image/*")
            override fun isCaptureEnabled() = capture
            override fun getTitle() = null
            override fun getFilenameHint() = null
            override fun createIntent() = Intent()
        }
        shadowOf(webView).webChromeClient.onShowFileChooser(webView, ValueCallback { chosen = it; answers++ }, params)
    }

    private fun answer(result: Int, data: Intent?) {
        shadowOf(activity).receiveResult(shadowOf(activity).nextStartedActivity, result, data)
    }

    /** The page's scan() starts the scanner, which comes back without a code. */
    private fun scanReturns() {
        bridge.scan()
        answer(Activity.RESULT_CANCELED, null)
    }

    @Test
    fun unzippedPageIsLoadedAndItsFinishSendsDomainsAtMostThreeTimes() {
        val page = File(org.robolectric.RuntimeEnvironment.getApplication().filesDir, "h5_dafacp/index.html")
        page.parentFile!!.mkdirs()
        page.writeText("<html></html>")
        startResolved()
        assertEquals(page.absolutePath, shadowOf(webView).lastLoadedUrl)
        // Four finish events for the unzipped page raise counterSetDomain only to 3.
        repeat(4) { shadowOf(webView).webViewClient.onPageFinished(webView, page.absolutePath) }
        assertEquals(3, activity.counterSetDomain)
    }

    @Test
    fun galleryHandsOneOrSeveralUrisAndCancelHandsNull() {
        start()
        val one = Uri.parse("content://media/1")
        showFileChooser(capture = false)
        answer(Activity.RESULT_OK, Intent().setData(one))
        assertArrayEquals(arrayOf(one), chosen)

        val two = Uri.parse("content://media/2")
        showFileChooser(capture = false)
        // One item from newRawUri plus one added gives clip data of two URIs in order, one then
        // two.
        val clip = ClipData.newRawUri("", one).apply { addItem(ClipData.Item(two)) }
        answer(Activity.RESULT_OK, Intent().apply { clipData = clip })
        assertArrayEquals(arrayOf(one, two), chosen)

        showFileChooser(capture = false)
        answer(Activity.RESULT_CANCELED, null)
        assertNull(chosen)
    }

    @Test
    fun cameraHandsBackFileProviderUriAndCancelHandsNullOnce() {
        start()
        shadowOf(activity.application).grantPermissions(Manifest.permission.CAMERA)
        // Camera permission plus an activity for ACTION_IMAGE_CAPTURE let the capture intent be
        // started for result.
        shadowOf(activity.packageManager).addResolveInfoForIntent(Intent(MediaStore.ACTION_IMAGE_CAPTURE),
            ResolveInfo().apply { activityInfo = ActivityInfo().apply { packageName = "camera"; name = "Camera" } })
        showFileChooser(capture = true)
        val capture = shadowOf(activity).peekNextStartedActivityForResult().intent
        val output = capture.getParcelableExtra<Uri>(MediaStore.EXTRA_OUTPUT)!!
        assertEquals("com.meldavan.container.fileprovider", output.authority)
        // An OK result without data still hands back the EXTRA_OUTPUT URI that the capture intent
        // named.
        answer(Activity.RESULT_OK, null)
        assertArrayEquals(arrayOf(output), chosen)

        showFileChooser(capture = true)
        answer(Activity.RESULT_CANCELED, null)
        assertNull(chosen)
        // The scanner's canceled result arrives after the chooser was already answered; answers
        // stays at 2, one per chooser.
        scanReturns()
        assertEquals(2, answers)
    }

    @Test
    fun cameraDeniedHandsNullOnceThoughAScanReturnsLater() {
        start()
        // Without camera permission the callback gets null at once, before any activity result.
        showFileChooser(capture = true)
        assertNull(chosen)
        scanReturns()
        assertEquals(1, answers)
    }

    @Test
    fun httpLinksAndOtherDownloadsOpenOutside() {
        start()
        val request = object : WebResourceRequest {
            override fun getUrl() = Uri.parse("https://c.test/")
            override fun isForMainFrame() = true
            override fun isRedirect() = false
            override fun hasGesture() = true
            override fun getMethod() = "GET"
            override fun getRequestHeaders() = emptyMap<String, String>()
        }
        assertTrue(shadowOf(webView).webViewClient.shouldOverrideUrlLoading(webView, request))
        assertEquals("https://c.test/", shadowOf(activity).nextStartedActivity.dataString)
        shadowOf(webView).downloadListener.onDownloadStart("https://c.test/f.pdf", "", "", "application/pdf", 0)
        val view = shadowOf(activity).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, view.action)
        assertEquals("https://c.test/f.pdf", view.dataString)
        // From here Robolectric throws when a started intent resolves to no activity, so the blob:
        // download passes only if it does not let that failure escape.
        shadowOf(activity.application).checkActivities(true)
        shadowOf(webView).downloadListener.onDownloadStart("blob:https://c.test/1", "", "", "application/pdf", 0)
    }

    @Test
    fun qrImageDownloadIsSavedOnceStorageIsGranted() {
        start()
        // A data: URL holding a base64 PNG, offered first with no storage permission granted and
        // then with both granted.
        val dataUrl = "data:image/png;base64," + android.util.Base64.encodeToString(png(), android.util.Base64.NO_WRAP)
        shadowOf(webView).downloadListener.onDownloadStart(dataUrl, "", "", "image/png", 0)
        assertEquals("获取存储权限失败", toast())
        shadowOf(activity.application).grantPermissions(
            Manifest.permission.READ_MEDIA_IMAGES, Manifest.permission.WRITE_EXTERNAL_STORAGE)
        shadowOf(webView).downloadListener.onDownloadStart(dataUrl, "", "", "image/png", 0)
        assertEquals("图片保存成功", toast())
    }

    @Test
    fun longPressOnLinkCopiesIt() {
        start()
        shadowOf(webView).setHitTestResult(WebView.HitTestResult().apply {
            type = WebView.HitTestResult.SRC_ANCHOR_TYPE
            extra = "https://d.test/"
        })
        // A long press on a link hit copies the hit's extra, the URL, to the clipboard.
        shadowOf(webView).onLongClickListener.onLongClick(webView)
        val clipboard = activity.getSystemService(ClipboardManager::class.java)
        assertEquals("https://d.test/", clipboard.primaryClip!!.getItemAt(0).text)
        assertEquals("复制成功", toast())
    }

    @Test
    fun longPressOnImageAsksThenSavesIt() {
        // The image is served by the test's route and is saved only after the dialog's positive
        // button; the toast is polled because it comes after the download.
        routes["/img.png"] = { okhttp3.mockwebserver.MockResponse().setBody(okio.Buffer().write(png())) }
        start()
        shadowOf(webView).setHitTestResult(WebView.HitTestResult().apply {
            type = WebView.HitTestResult.IMAGE_TYPE
            extra = "http://127.0.0.1/img.png"
        })
        shadowOf(webView).onLongClickListener.onLongClick(webView)
        val ask = ShadowDialog.getLatestDialog() as androidx.appcompat.app.AlertDialog
        ask.getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick()
        waitFor { toast() == "图片保存成功" }
    }
}
