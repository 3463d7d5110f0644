package com.meldavan.container.ui

import android.view.View
import android.webkit.WebView
import android.widget.ImageView
import android.widget.TextView
import com.meldavan.container.R
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class ContainerActivityTest {

    @Test
    fun startsWithSplashWebViewAndCountdown() {
        val activity = Robolectric.buildActivity(ContainerActivity::class.java).setup().get()
        assertEquals(View.VISIBLE, activity.findViewById<ImageView>(R.id.splash).visibility)
        assertEquals(View.VISIBLE, activity.findViewById<TextView>(R.id.remainSecond).visibility)
        val webView = activity.findViewById<WebView>(R.id.web_view)
        assertEquals("file:///android_asset/h5_dafacp/index.html", shadowOf(webView).lastLoadedUrl)
        assertNotNull(shadowOf(webView).getJavascriptInterface("android"))
    }
}
