/*
 * Makes the account HTTP calls the page asks for. Login and registration POST the page's JSON to
 * the cached baseUrl with the captcha cookie and hand the raw Response to the view model through
 * postValue. The captcha block fetches the image, records its cookies on the activity and pushes
 * the image to the page. Every call uses the blocking execute(), so all of them belong off the
 * main thread.
 */
package com.meldavan.container.ui

import android.util.Base64
import android.webkit.WebView
import com.blankj.utilcode.util.CacheDiskUtils
import com.blankj.utilcode.util.GsonUtils
import com.meldavan.container.R
import kotlinx.coroutines.CoroutineScope
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import okhttp3.Response

private val client = OkHttpClient()

// 以验证码的 cookie 把页面的 JSON 提交到 baseUrl/app-api/v/user/{path}
private fun postAccount(path: String, requestBody: String, cookie: String): Response {
    val baseUrl = CacheDiskUtils.getInstance("cache").getString("baseUrl")
    val request = Request.Builder()
        .url("$baseUrl/app-api/v/user/$path")
        .header("Cookie", cookie)
        .post(requestBody.toRequestBody("application/json; charset=utf-8".toMediaType()))
        .build()
    return client.newCall(request).execute()
}

fun loginRequest(requestBody: String, viewModel: ContainerViewModel, cookie: String) {
    viewModel.loginResponse.postValue(postAccount("login", requestBody, cookie))
}

fun registerRequest(requestBody: String, viewModel: ContainerViewModel, cookie: String) {
    viewModel.registerResponse.postValue(postAccount("reg", requestBody, cookie))
}

// 获取图片验证码, 保存其 cookie 供登录与注册使用, 并把图片交给页面
fun ShowImageCaptchaBlock(url: String, activity: ContainerActivity): suspend CoroutineScope.() -> Unit = {
    client.newCall(Request.Builder().url(url).build()).execute().use { response ->
        activity.cookieReg = response.headers("Set-Cookie").joinToString("; ") { it.substringBefore(";") }
        val body = response.body!!
        // Falls back to image/png when the reply has no Content-Type; parameters such as charset
        // are dropped.
        val type = body.contentType()?.let { "${it.type}/${it.subtype}" } ?: "image/png"
        val image = "data:$type;base64," + Base64.encodeToString(body.bytes(), Base64.NO_WRAP)
        val mapData = mapOf("event" to "show-image-captcha", "data" to mapOf("image" to image))
        // The map is JSON-encoded twice, so transferData receives a single JavaScript string
        // argument holding the JSON text.
        val jsCode = "transferData(${GsonUtils.toJson(GsonUtils.toJson(mapData))});"
        activity.runOnUiThread {
            activity.findViewById<WebView>(R.id.web_view).evaluateJavascript(jsCode, null)
        }
    }
}
