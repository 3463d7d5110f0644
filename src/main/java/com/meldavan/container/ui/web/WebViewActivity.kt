/*
 * Runs an in-app browser screen: portrait unless the isLandscape extra is true, then the shared
 * bridge-enabled WebView loads the url extra if there is one. Back walks the page history before
 * leaving the screen.
 */
package com.meldavan.container.ui.web

import android.content.pm.ActivityInfo
import android.os.Bundle
import android.webkit.WebView
import android.webkit.WebViewClient
import androidx.appcompat.app.AppCompatActivity
import com.meldavan.container.R

// 应用内浏览器: 按 isLandscape 设置方向并打开 url
class WebViewActivity : AppCompatActivity() {
    private lateinit var webView: WebView

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        requestedOrientation = if (intent.getBooleanExtra("isLandscape", false)) ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE
        else ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
        setContentView(R.layout.activity_web_view)
        webView = initWebView(this, findViewById(R.id.webView))
        // Without a WebViewClient, followed links would be handed to an outside browser instead of
        // staying in this view.
        webView.webViewClient = WebViewClient()
        intent.getStringExtra("url")?.let { webView.loadUrl(it) }
    }

    @Deprecated("Deprecated in Java")
    override fun onBackPressed() {
        if (webView.canGoBack()) {
            webView.goBack()
        } else {
            super.onBackPressed()
        }
    }
}
