/*
 * Runs the QR scanner end to end under Robolectric: picture draws a text as a QR code into a PNG,
 * or draws a square with no code, and scanPicture has the bridge's scan() open the scanner, picks
 * that file through the album button and hands the scanner's result back to the main activity. The
 * tests then check three cases: a web address opens the in-app browser, plain text is refused with
 * a toast, and a picture without a code leaves the scanner open.
 */
package com.meldavan.container.ui

import android.app.Activity
import android.content.Intent
import android.net.Uri
import com.google.zxing.BarcodeFormat
import com.google.zxing.qrcode.QRCodeWriter
import com.meldavan.container.AppTest
import com.meldavan.container.R
import com.meldavan.container.ui.scan.ScanQrCodeActivity
import com.meldavan.container.ui.web.WebViewActivity
import java.awt.image.BufferedImage
import java.io.File
import javax.imageio.ImageIO
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf

class ScanTest : AppTest() {

    /** Picks [picture] in the scanner that the page's scan() started and returns the scanner. */
    private fun scanPicture(picture: File): ScanQrCodeActivity {
        start()
        bridge.scan()
        // The scanner may start after scan() returns, so the started activity is polled for before
        // it is read.
        waitFor { shadowOf(activity).peekNextStartedActivityForResult() != null }
        val started = shadowOf(activity).nextStartedActivityForResult
        assertEquals(16, started.requestCode)
        // Robolectric only records the start, so the scanner is built from the recorded intent and
        // run through its lifecycle by hand.
        val scanner = Robolectric.buildActivity(ScanQrCodeActivity::class.java, started.intent).setup().get()
        scanner.findViewById<android.view.View>(R.id.album_layout).performClick()
        val pick = shadowOf(scanner).nextStartedActivityForResult
        assertEquals(Intent.ACTION_PICK, pick.intent.action)
        shadowOf(scanner).receiveResult(pick.intent, Activity.RESULT_OK, Intent().setData(Uri.fromFile(picture)))
        // Only a finishing scanner has a result to forward; the picture with no code leaves it
        // open, so nothing reaches the main activity.
        if (scanner.isFinishing) {
            shadowOf(activity).receiveResult(started.intent, shadowOf(scanner).resultCode, shadowOf(scanner).resultIntent)
        }
        return scanner
    }

    private fun picture(text: String?): File {
        val image = BufferedImage(200, 200, BufferedImage.TYPE_INT_RGB)
        if (text == null) {
            image.graphics.fillRect(0, 0, 200, 200)
        } else {
            val matrix = QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, 200, 200)
            // A set module cell becomes black (0) and an unset one white, one matrix cell per
            // pixel of the 200 by 200 image.
            for (x in 0 until 200) for (y in 0 until 200) image.setRGB(x, y, if (matrix[x, y]) 0 else 0xffffff)
        }
        return File.createTempFile("qrcode", ".png").also { ImageIO.write(image, "png", it) }
    }

    @Test
    fun webAddressOpensInAppBrowser() {
        scanPicture(picture("https://e.test/page"))
        val browser = shadowOf(activity).nextStartedActivity
        assertEquals(WebViewActivity::class.java.name, browser.component!!.className)
        assertEquals("https://e.test/page", browser.getStringExtra("url"))
    }

    @Test
    fun plainTextIsRefused() {
        scanPicture(picture("hello"))
        waitFor { toast() == "无效URL，无法打开" }
    }

    @Test
    fun pictureWithoutCodeKeepsScannerOpen() {
        val scanner = scanPicture(picture(null))
        assertFalse(scanner.isFinishing)
        assertEquals("未识别到二维码", toast())
    }
}
