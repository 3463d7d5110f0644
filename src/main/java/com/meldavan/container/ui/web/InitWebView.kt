/*
 * Turns on JavaScript, DOM storage and file access for the page, and registers a
 * CommonJavaScriptInterface subclass with three overridden calls. hideSplash acts only when the
 * host is ContainerActivity. rotate also sets the activity's orientation, and scan opens
 * ScanQrCodeActivity for a result under request code 16. Bridge methods are called on a WebView
 * background thread, so the orientation change and the activity start are posted with
 * runOnUiThread.
 */
package com.meldavan.container.ui.web

import android.annotation.SuppressLint
import android.content.Intent
import android.content.pm.ActivityInfo
import android.webkit.JavascriptInterface
import android.webkit.WebView
import androidx.appcompat.app.AppCompatActivity
import com.meldavan.container.ui.ContainerActivity
import com.meldavan.container.ui.scan.ScanQrCodeActivity

// 页面通过 window.android 调用原生方法
@SuppressLint("SetJavaScriptEnabled")
fun initWebView(activity: AppCompatActivity, webView: WebView): WebView {
    webView.settings.apply {
        javaScriptEnabled = true
        domStorageEnabled = true
        allowFileAccess = true
    }
    webView.addJavascriptInterface(object : CommonJavaScriptInterface(webView, activity) {
        @JavascriptInterface
        override fun hideSplash() {
            (activity as? ContainerActivity)?.hideSplashImage()
        }

        @JavascriptInterface
        override fun rotate(isLandscape: Boolean) {
            super.rotate(isLandscape)
            activity.runOnUiThread {
                activity.requestedOrientation = if (isLandscape) ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE
                else ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
            }
        }

        @JavascriptInterface
        override fun scan() {
            activity.runOnUiThread {
                activity.startActivityForResult(Intent(activity, ScanQrCodeActivity::class.java), 16)
            }
        }
    }, "android")
    return webView
}
