/*
 * Runs a full-screen WebView shell around a local HTML bundle. It loads the copy under filesDir
 * when that file exists, otherwise the asset copy, and shows a splash image with a short countdown
 * first. ContainerViewModel LiveData drives the screen: a newer remote version opens an update
 * dialog, error flags open confirm popups, and a health check pushes API domains to the page.
 * Login and register responses become result events for the page. Every native-to-page message is
 * a JSON string passed to the page function transferData via evaluateJavascript. File inputs in
 * the page are answered from the gallery or camera, with mUploadMessages holding the pending
 * callback until onActivityResult or a failure path answers it. Hiding the splash restores the
 * status bar and registers a connectivity receiver that rechecks the version on reconnect.
 */
package com.meldavan.container.ui

import android.annotation.SuppressLint
import android.content.ActivityNotFoundException
import android.content.BroadcastReceiver
import android.content.ClipData
import android.content.ClipboardManager
import android.content.ContentValues
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Color
import android.net.ConnectivityManager
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.CountDownTimer
import android.os.Environment
import android.os.SystemClock
import android.provider.MediaStore
import android.provider.MediaStore.ACTION_IMAGE_CAPTURE
import android.provider.MediaStore.Images.Media.EXTERNAL_CONTENT_URI
import android.provider.Settings
import android.text.TextUtils
import android.view.View
import android.webkit.CookieManager
import android.webkit.URLUtil
import android.webkit.ValueCallback
import android.webkit.WebChromeClient
import android.webkit.WebResourceRequest
import android.webkit.WebResourceResponse
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.ImageView
import android.widget.TextView
import android.widget.Toast
import androidx.activity.viewModels
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.FileProvider
import com.blankj.utilcode.util.CacheDiskUtils
import com.blankj.utilcode.util.GsonUtils
import com.blankj.utilcode.util.LogUtils
import com.blankj.utilcode.util.NetworkUtils
import com.blankj.utilcode.util.ScreenUtils
import com.blankj.utilcode.util.ToastUtils
import com.bumptech.glide.Glide
import com.drake.net.scope.AndroidScope
import com.drake.net.utils.scopeLife
import com.drake.net.utils.scopeNetLife
import com.hjq.permissions.OnPermissionCallback
import com.hjq.permissions.Permission
import com.hjq.permissions.XXPermissions
import com.lxj.xpopup.XPopup
import com.lxj.xpopup.interfaces.OnConfirmListener
import com.meldavan.container.BuildConfig
import com.meldavan.container.ContainerApplication
import com.meldavan.container.R
import com.meldavan.container.bean.RegisterFailed
import com.meldavan.container.bean.RegisterSuccess
import com.meldavan.container.ui.dialog.versions.showVersionsUpdateDialog
import com.meldavan.container.ui.web.WebViewActivity
import com.meldavan.container.ui.web.initWebView
import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.io.InputStream
import java.io.OutputStream
import java.net.HttpURLConnection
import java.net.URL
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay

class ContainerActivity : AppCompatActivity() {

    companion object {
        /**
         * Request codes that onActivityResult uses to tell a gallery pick from a camera capture;
         * they must differ from each other and from 16, which is handled separately there.
         */
        private const val GALLERY_REQUEST_CODE = 1234
        private const val CAMERA_REQUEST_CODE = 1235
    }

    private val viewModel: ContainerViewModel by viewModels()
    /**
     * Named disk cache holding the values that the version check and domain setup read: "version",
     * "baseUrl", "chat_api" and "img_api".
     */
    private val cacheDiskUtils = CacheDiskUtils.getInstance("cache")
    private lateinit var webView: WebView
    private lateinit var splashImage: ImageView
    private lateinit var remainSecond: TextView
    private lateinit var splashScope: AndroidScope
    /**
     * Set once the update dialog has been shown and never cleared, so each activity instance shows
     * at most one update dialog however often checkVersion emits.
     */
    private var isShowVersionsUpdateDialog = false
    private var countdownTimer: CountDownTimer? = null
    /**
     * Pending WebView file-chooser callback. Every path that starts a chooser must eventually
     * answer it with a Uri array or null and then clear it, so that the page's file input is
     * released.
     */
    private var mUploadMessages: ValueCallback<Array<Uri>>? = null
    /**
     * Content Uri of the temp file the camera writes into; it is handed to the page when the
     * camera returns RESULT_OK.
     */
    private var mCapturedImageURI: Uri? = null
    /**
     * Last colour accepted by updateStatusBarColor; hideSplashImage applies it once the splash is
     * gone.
     */
    private var statusBarColor: String? = null
    /**
     * Guards sendEventPopupMessage so that the "show-message-popup" event reaches the page at most
     * once per activity instance, even though both the update dialog and setupApiDomain call it.
     */
    private var isShownPopupMessage = false
    /**
     * Counts setupApiDomain calls from every caller; onPageFinished stops pushing domains once it
     * reaches 3.
     */
    var counterSetDomain = 0
    /**
     * Passed as the first argument to the view model's register and login calls.
     */
    var cookieReg = ""

    /**
     * Path of the downloaded copy of the page; it is lazy because filesDir is only usable once the
     * activity is attached to its context.
     */
    private val localPath: String by lazy {
        "${filesDir.absolutePath}/h5_dafacp/index.html"
    }

    /**
     * Default start page, the copy bundled in assets; onCreate and reload switch it to localPath.
     */
    private var currentUrl = "file:///android_asset/h5_dafacp/index.html"

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_container)
        // The screen stays full screen while the splash shows; hideSplashImage calls
        // setNonFullScreen to leave that mode.
        ScreenUtils.toggleFullScreen(this)

        // 定义 SplashImage
        splashImage = findViewById(R.id.splash)
        // Consumes every touch on the splash so taps do not reach the views beneath it while it is
        // showing.
        splashImage.setOnTouchListener { _, _ -> true }
        Glide.with(this).load(R.drawable.splash).into(splashImage)

        // 定义 NetworkStateReceiver
        networkStateReceiver = object : BroadcastReceiver() {
            override fun onReceive(context: Context, intent: Intent) {
                // isConnected starts true, so the version recheck runs only on a change from
                // disconnected to connected, not on the first broadcast.
                if (!isConnected && NetworkUtils.isConnected()) {
                    viewModel.checkVersion(false)
                    LogUtils.d("networkStateReceiver", "Reconnected")
                }
                isConnected = NetworkUtils.isConnected()
                // A new blocking popup opens for each broadcast that finds no connection; its
                // confirm button opens the system settings screen.
                if (!isConnected) {
                    XPopup.Builder(this@ContainerActivity)
                        .isDestroyOnDismiss(true)
                        .dismissOnTouchOutside(false)
                        .dismissOnBackPressed(false)
                        .asConfirm("错误", "请您检查网络链接是否正常",
                            "取消", "前往设置",
                            OnConfirmListener { startActivity(Intent(Settings.ACTION_SETTINGS)) },
                            null, false
                        ).show()
                }
            }
        }

        // Temporary colour for the splash period; hideSplashImage replaces it with statusBarColor
        // if the page has set one.
        window.statusBarColor = Color.parseColor("#7aceff")
        webView = findViewById(R.id.web_view)
        // Stores a progress bar bound to this activity in a static field of ContainerApplication,
        // where code outside this activity can reach it.
        ContainerApplication.downloadZipProgressBar = DownloadZipProgressBar(this)

        remainSecond = findViewById(R.id.remainSecond)
        // Captured by the click listener below so that it survives between clicks.
        var lastClickTime: Long = 0
        val clickInterval = 1000 // 点击间隔阈值为1秒
        remainSecond.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View) {
                val currentTime = SystemClock.elapsedRealtime()
                // Debounce: a second tap within 1000 ms of the last accepted one is ignored, for
                // example taps at 0 ms and 600 ms skip the second, while a tap at 1200 ms goes
                // through.
                if (currentTime - lastClickTime < clickInterval) {
                    return
                }
                lastClickTime = currentTime

                // Skipping the splash cancels the countdown coroutine before hiding, so it cannot
                // call hideSplashImage a second time.
                countdownTimer?.cancel()
                splashScope.cancel()
                hideSplashImage()
            }
        })

        // ############## 执行版本检查更新 ##############
        viewModel.checkVersion(false)
        viewModel.checkVersion.observe(this) {
            if (it?.version_num == null) return@observe
            val remoteVersionCode = it.version_num
            // The local version is the cached "version" string, falling back to
            // BuildConfig.VERSION_CODE. For example, cached "10" against a remote 12 leads to the
            // dialog, while cached "12" returns early.
            val localVersionCode = cacheDiskUtils.getString("version", BuildConfig.VERSION_CODE.toString()).toInt()
            LogUtils.d("checkVersionResult $localVersionCode $remoteVersionCode")
            if (localVersionCode >= remoteVersionCode) return@observe
            // 避免重复弹窗
            if (!isShowVersionsUpdateDialog) {
                // The flag is set before the dialog opens; the dialog's callback then sends the
                // popup-message event to the page.
                isShowVersionsUpdateDialog = true
                showVersionsUpdateDialog(this, it) {
                    sendEventPopupMessage()
                }
            }
        }

        // ############## 执行检查权限 ##############
        viewModel.connectException.observe(this) {
            // Leads the user to this app's system details page, built from a "package:" Uri of
            // packageName. A missing settings activity is caught and only logged.
            if (it == true) {
                XPopup.Builder(this)
                    .isDestroyOnDismiss(true)
                    .dismissOnTouchOutside(false)
                    .dismissOnBackPressed(false)
                    .asConfirm("错误", "请您检查对该应用访问的网络权限",
                        "取消", "前往设置",
                        OnConfirmListener {
                            val intent = Intent()
                            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                            intent.action = Settings.ACTION_APPLICATION_DETAILS_SETTINGS
                            intent.data = Uri.parse("package:" + packageName)
                            try {
                                startActivity(intent)
                            } catch (e: Exception) {
                                e.printStackTrace()
                            }
                        }, null, false).show()
            }
        }

        // ############## 执行检查连接超时 ##############
        viewModel.socketTimeoutException.observe(this) {
            if (it == true) {
                XPopup.Builder(this)
                    .isDestroyOnDismiss(true)
                    .dismissOnTouchOutside(false)
                    .dismissOnBackPressed(false)
                    .asConfirm("错误", "连接超时",
                        "取消", "重试",
                        OnConfirmListener {
                            // The retry button starts a new version check with the argument true,
                            // unlike the initial call, which passes false.
                            viewModel.checkVersion(true)
                        }, null, false).show()
            }
        }

        // ############## 执行健康检测 ##############
        viewModel.healthCheck.observe(this) {
            // A true health check pushes the cached API domains into the page.
            if (it == true) {
                LogUtils.d("healthCheck>>> " + cacheDiskUtils.getString("baseUrl"))
                setupApiDomain()
            }
        }

        // ############## 网络连接异常判断 ##############
        viewModel.isDomainAliveNull().observe(this) {
            // Same retry as the timeout popup, but shown when isDomainAliveNull reports true.
            if (it == true) {
                XPopup.Builder(this)
                    .isDestroyOnDismiss(true)
                    .dismissOnTouchOutside(false)
                    .dismissOnBackPressed(false)
                    .asConfirm(null, "网络异常\n建议切换网络后再次尝试",
                        "取消", "确定",
                        OnConfirmListener {
                            viewModel.checkVersion(true)
                        }, null, false).show()
            }
        }

        // ############## 注册返回LoginResult ###############
        viewModel.loginResponse.observe(this) {
            // Runs on the IO dispatcher because reading the response body blocks. The JavaScript
            // call is moved back to the UI thread further down.
            scopeNetLife(dispatcher = Dispatchers.IO) {
                if (it == null) {
                    return@scopeNetLife
                }
                try {
                    // ############## 处理失败结果 ###############
                    val body = it.body?.string() ?: ""
                    var errorMessage = ""
                    if (!it.isSuccessful && body.isNotEmpty()) {
                        LogUtils.d("userLoginResult $it")
                        // Parse failures become null through runCatching, so a non-JSON error body
                        // leaves errorMessage empty instead of throwing.
                        val map = runCatching { GsonUtils.fromJson(body, RegisterFailed::class.java) }.getOrNull()
                        errorMessage = map?.message ?: ""
                    }
                    // ############## 处理 Result ###############
                    // 字符串转Map
                    val mapResult = runCatching { GsonUtils.fromJson(body, Map::class.java) as Map<String, Any> }.getOrNull()
                    // "status" is "success" only for HTTP 200, so any other code, even another
                    // 2xx, reports "failed". "response" is null when the body is not a JSON
                    // object.
                    val mapData = mapOf(
                        "event" to "user-login-result",
                        "data" to mapOf(
                            "status" to if (it.code == 200) "success" else "failed",
                            "message" to errorMessage,
                            "response" to mapResult
                        )
                    )
                    val jsonMapData = GsonUtils.toJson(mapData)
                    // The map is encoded twice: the first toJson gives a JSON text and the second
                    // turns that text into a quoted JavaScript string literal. For example,
                    // {"event":"x"} becomes transferData("{\"event\":\"x\"}"); and the page
                    // receives a string.
                    val jsCode = "transferData(${GsonUtils.toJson(jsonMapData)});"
                    LogUtils.d("jsCode $jsCode")
                    // evaluateJavascript must run on the UI thread, and this block runs on an IO
                    // thread.
                    runOnUiThread {
                        webView.evaluateJavascript(jsCode) { result ->
                            LogUtils.d("loginAccount>>> $result")
                        }
                    }
                } catch (e: Exception) {
                    LogUtils.e("${e.message}")
                }
            }
        }

        // ############## 注册返回RegisterResult ###############
        viewModel.registerResponse.observe(this) {
            scopeNetLife(dispatcher = Dispatchers.IO) {
                if (it == null) {
                    return@scopeNetLife
                }
                try {
                    // ############## 获取Token值 ###############
                    var token = ""
                    var tokenChat = ""
                    // Collects every Set-Cookie header value in the order received.
                    val listCookies = it.headers.toMultimap()["Set-Cookie"]
                    if (listCookies != null && listCookies.isNotEmpty()) {
                        // With two or more Set-Cookie headers the second one is used; with exactly
                        // one, that one is used.
                        val result = if (listCookies.size > 1) {
                            it.headers.toMultimap()["Set-Cookie"]?.get(1)
                        } else {
                            it.headers.toMultimap()["Set-Cookie"]?.first()
                        }
                        // Takes the text between "token=" and the next semicolon. For example,
                        // "token=abc; Path=/" gives "abc". When "token=" is missing,
                        // substringAfter returns the whole value, so the text up to the first
                        // semicolon is kept.
                        token = result?.substringAfter("token=")?.substringBefore(";") ?: ""
                    }
                    // tokenChat comes from a response header first; on success, empty header
                    // values are filled from the parsed body below.
                    tokenChat = it.headers["tokenChat"] ?: ""
                    // The success and failure branches are exclusive, so the body is read at most
                    // once.
                    if (it.isSuccessful) {
                        it.body?.let { body ->
                            val responseBody = body.string()
                            LogUtils.d("userRegisterResult $responseBody")
                            val registerSuccess = GsonUtils.fromJson(responseBody, RegisterSuccess::class.java)
                            // Header values take priority, and the body's fields are used only
                            // where the header gave nothing.
                            if (tokenChat == "") {
                                tokenChat = registerSuccess.tokenChat
                            }
                            if (token == "") {
                                token = registerSuccess.token
                            }
                        }
                    }
                    var errorMessage = ""
                    // On failure, only the server's message is extracted; an unparsable body
                    // leaves errorMessage empty.
                    if (!it.isSuccessful) {
                        it.body?.let { body ->
                            val responseBody = body.string()
                            LogUtils.d("userRegisterResult $responseBody")
                            val registerFailed = runCatching { GsonUtils.fromJson(responseBody, RegisterFailed::class.java) }.getOrNull()
                            errorMessage = registerFailed?.message ?: ""
                        }
                    }
                    // ############## 处理 Result ###############
                    val mapData = mapOf(
                        "event" to "user-register-result",
                        "data" to mapOf(
                            "status" to if (it.code == 200) "success" else "failed",
                            "message" to errorMessage,
                            "token" to token,
                            "tokenChat" to tokenChat
                        )
                    )
                    val jsonMapData = GsonUtils.toJson(mapData)
                    val jsCode = "transferData(${GsonUtils.toJson(jsonMapData)});"
                    LogUtils.d("jsCode $jsCode")
                    runOnUiThread {
                        webView.evaluateJavascript(jsCode) { result ->
                            LogUtils.d("registerAccount>>> $result")
                        }
                    }
                } catch (e: Exception) {
                    LogUtils.e("${e.message}")
                }
            }
        }
        // ############## 刷新 WebView ###############
        viewModel.refreshWebview.observe(this) {
            // Reloads whatever page the WebView currently shows, not necessarily currentUrl.
            webView.reload()
        }
        // ############## 修改 currentUrl ###############
        if (File(localPath).exists()) {
            // The downloaded copy under filesDir, when present, takes precedence over the bundled
            // asset page.
            currentUrl = localPath
        }
        webView.evaluateJavascript("document.cookie;") {
            LogUtils.d("WEB_COOKIE $it")
        }
        // The clients assigned below replace any that initWebView may have set on the same
        // WebView.
        val initializedWebView = initWebView(this, webView)
        val cookieManager = CookieManager.getInstance()
        cookieManager.setAcceptCookie(true)

        initializedWebView.webChromeClient = object : WebChromeClient() {
            override fun onReceivedTitle(webView: WebView, title: String?) {
                super.onReceivedTitle(webView, title)
                //你可以在这儿拿到当前页面的title
            }

            // 文件上传
            override fun onShowFileChooser(mWebView: WebView?, filePathCallback: ValueCallback<Array<Uri>>, fileChooserParams: FileChooserParams?): Boolean {
                LogUtils.d("onShowFileChooser", "onShowFileChooser")
                // The callback is stored before any permission or activity launch, so every later
                // path can answer it.
                mUploadMessages = filePathCallback
                // Capture-enabled inputs go through the camera after a CAMERA permission request;
                // all other inputs go to the gallery.
                if (fileChooserParams != null && fileChooserParams.isCaptureEnabled) {
                    XXPermissions.with(this@ContainerActivity)
                        .permission(Permission.CAMERA)
                        .request(object : OnPermissionCallback {

                            override fun onGranted(permissions: MutableList<String>, allGranted: Boolean) {
                                // With only a partial grant, the callback gets null, so the page's
                                // input stays usable and does not hang.
                                if (!allGranted) {
                                    ToastUtils.showShort("获取相机权限失败")
                                    filePathCallback.onReceiveValue(null)
                                    mUploadMessages = null
                                    return
                                }
                                openCamera()
                            }

                            // A denial also answers the callback with null. The toast differs only
                            // by whether the system will ask again.
                            override fun onDenied(permissions: MutableList<String>, doNotAskAgain: Boolean) {
                                filePathCallback.onReceiveValue(null)
                                mUploadMessages = null
                                if (doNotAskAgain) {
                                    ToastUtils.showShort("被永久拒绝授权，请手动授予相机权限")
                                } else {
                                    ToastUtils.showShort("获取相机权限失败")
                                }
                            }
                        })
                } else {
                    openGallery()
                }
                // Returning true tells WebView that this activity will answer filePathCallback
                // itself.
                return true
            }
        }

        initializedWebView.webViewClient = object : WebViewClient() {
            override fun shouldOverrideUrlLoading(view: WebView?, request: WebResourceRequest?): Boolean {
                // Web links are handed to an external app and true stops the WebView from
                // navigating; other schemes follow the default handling.
                val url = request?.url.toString()
                // 添加http scheme handler
                return if (url.startsWith("http://") || url.startsWith("https://")) {
                    val intent = Intent(Intent.ACTION_VIEW, Uri.parse(url))
                    initializedWebView.context.startActivity(intent)
                    true
                } else {
                    super.shouldOverrideUrlLoading(view, request)
                }
            }

            override fun shouldInterceptRequest(view: WebView?, request: WebResourceRequest?): WebResourceResponse? {
                // Only logs requests whose URL contains "v/user/reg"; every request still
                // continues through the default handling.
                val url = request!!.url.toString()
                if (url.contains("v/user/reg")) {
                    LogUtils.d("shouldInterceptRequest $url")
                }
                return super.shouldInterceptRequest(view, request)
            }

            override fun onPageStarted(view: WebView?, url: String?, favicon: Bitmap?) {
                super.onPageStarted(view, url, favicon)
                LogUtils.d("onPageStarted $url")
            }

            override fun onPageFinished(web: WebView, url: String?) {
                LogUtils.d("onPageFinished $url")
                // Each load of an index.html page pushes the API domains again, until
                // counterSetDomain reaches 3 across all callers.
                if (counterSetDomain < 3) {
                    if (url!!.contains("/index.html")) {
                        setupApiDomain()
                    }
                }
            }
        }
        // Starts loading the page chosen above, the downloaded copy or the bundled asset.
        initializedWebView.loadUrl(currentUrl)

        initializedWebView.setDownloadListener { url, _, _, _, _ ->
            if (url.startsWith("data:image/")) {
                // Inline data:image URLs are saved after a media-permission request; any other
                // download URL is handed to an app that handles ACTION_VIEW, and a missing handler
                // is only logged.
                downloadQRCodeImage(initializedWebView.context, url)
            } else {
                val intent = Intent(Intent.ACTION_VIEW)
                intent.setData(Uri.parse(url))
                try {
                    startActivity(intent)
                } catch (e: ActivityNotFoundException) {
                    e.printStackTrace()
                }
            }
        }

        // Every branch returns false, so the long press is never consumed and the WebView's
        // default handling still runs.
        initializedWebView.setOnLongClickListener setOnLongClickListener@{
            val result = webView.hitTestResult ?: return@setOnLongClickListener false
            val type = result.type
            val extra = result.extra
            // Phone, email and plain link targets are copied as text to the clipboard; image
            // targets fall through to the save prompt below; all other types do nothing.
            when (type) {
                WebView.HitTestResult.PHONE_TYPE,
                WebView.HitTestResult.EMAIL_TYPE,
                WebView.HitTestResult.SRC_ANCHOR_TYPE -> {
                    val clipboard = getSystemService(CLIPBOARD_SERVICE) as ClipboardManager // 复制到剪贴板
                    val clip = ClipData.newPlainText("Label", extra)
                    clipboard.setPrimaryClip(clip)
                    Toast.makeText(this, "复制成功", Toast.LENGTH_SHORT).show()
                    return@setOnLongClickListener false
                }

                WebView.HitTestResult.IMAGE_TYPE,
                WebView.HitTestResult.SRC_IMAGE_ANCHOR_TYPE -> {
                }

                else -> {
                    return@setOnLongClickListener false
                }
            }
            // For image hits, extra holds the image URL, and only URLs starting with "http" go on
            // to the save prompt.
            if (extra != null) {
                downloadAndSave(url = extra)
            }
            return@setOnLongClickListener false
        }

        // A static call, so it turns on remote debugging for every WebView in this process, not
        // only this one.
        WebView.setWebContentsDebuggingEnabled(true)

    }

    private fun downloadAndSave(url: String) {
        // The prefix check covers both http and https; any other URL, such as a data URL, returns
        // without a prompt.
        if (!TextUtils.isEmpty(url) && url.startsWith("http")) {
            AlertDialog.Builder(this)
                .setMessage("是否保存当前图片？")
                .setPositiveButton("保存") { _, _ ->
                    Thread(object : Runnable {
                        // The download runs on a plain background thread because HttpURLConnection
                        // blocks and must stay off the main thread.
                        override fun run() {
                            var inputStream: InputStream? = null
                            var fileOutputStream: OutputStream? = null
                            try {
                                // Sets only a 5000 ms connect timeout; no read timeout is set.
                                val httpURLConnection = URL(url).openConnection() as HttpURLConnection
                                httpURLConnection.connectTimeout = 5000
                                httpURLConnection.requestMethod = "GET"
                                val code = httpURLConnection.responseCode
                                // Any status other than 200 ends the download silently, with
                                // neither a success nor a failure toast.
                                if (code == 200) {
                                    inputStream = httpURLConnection.inputStream
                                    // A body that does not decode as an image is turned into an
                                    // IOException, which leads to the "save failed" toast.
                                    val bitmap = BitmapFactory.decodeStream(inputStream) ?: throw IOException("not an image: $url")
                                    // From Android Q on, the image goes through MediaStore into
                                    // the Pictures collection; older versions write a file first
                                    // and then register it.
                                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                                        val contentValues = ContentValues()
                                        contentValues.put(MediaStore.Images.Media.DISPLAY_NAME, System.currentTimeMillis().toString() + ".png")
                                        contentValues.put(MediaStore.Images.Media.MIME_TYPE, "image/png")
                                        contentValues.put(MediaStore.Images.Media.RELATIVE_PATH, Environment.DIRECTORY_PICTURES)
                                        // IS_PENDING 1 hides the entry from other apps while it is
                                        // being written; the update below sets it to 0 once the
                                        // PNG is complete.
                                        contentValues.put(MediaStore.Images.Media.IS_PENDING, 1)
                                        val resolver = contentResolver
                                        val insertUrl = resolver.insert(EXTERNAL_CONTENT_URI, contentValues)
                                        fileOutputStream = resolver.openOutputStream(insertUrl!!)
                                        bitmap.compress(Bitmap.CompressFormat.PNG, 100, fileOutputStream!!)
                                        contentValues.clear()
                                        contentValues.put(MediaStore.Images.Media.IS_PENDING, 0)
                                        resolver.update(insertUrl, contentValues, null, null)
                                    } else {
                                        // The file name is the current time in milliseconds with
                                        // no extension, inside the app's private files directory.
                                        val fileName = filesDir.toString() + File.separator + System.currentTimeMillis()
                                        val file = File(fileName)
                                        fileOutputStream = FileOutputStream(file)
                                        bitmap.compress(Bitmap.CompressFormat.PNG, 100, fileOutputStream)
                                        fileOutputStream.flush()
                                        // insertImage copies the file into the MediaStore images
                                        // collection, and the broadcast asks the media scanner to
                                        // index the file.
                                        MediaStore.Images.Media.insertImage(contentResolver, fileName, file.name, null)
                                        sendBroadcast(Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, Uri.fromFile(file)))
                                    }
                                    runOnUiThread { Toast.makeText(this@ContainerActivity, "图片保存成功", Toast.LENGTH_SHORT).show() }
                                }
                            } catch (e: Exception) {
                                // The failure toast is shown only while the activity is not
                                // destroyed.
                                if (!this@ContainerActivity.isDestroyed) {
                                    runOnUiThread { Toast.makeText(this@ContainerActivity, "保存失败", Toast.LENGTH_SHORT).show() }
                                }
                                e.printStackTrace()
                            } finally {
                                // Both streams are closed whether the download succeeded or
                                // failed; an error while closing is only logged.
                                try {
                                    inputStream?.close()
                                    fileOutputStream?.close()
                                } catch (e: Exception) {
                                    e.printStackTrace()
                                }
                            }
                        }
                    }).start()
                }
                .setNeutralButton("取消") { _, _ -> }
                .show()
        }
    }

    // ###################### WebView ######################

    private fun openGallery() {
        try {
            // Picks only images from external storage; the result arrives in onActivityResult
            // under GALLERY_REQUEST_CODE.
            val intent = Intent(Intent.ACTION_PICK, EXTERNAL_CONTENT_URI)
            intent.setDataAndType(EXTERNAL_CONTENT_URI, "image/*")
            startActivityForResult(intent, GALLERY_REQUEST_CODE)
        } catch (e: Exception) {
            // If no app can handle the pick, the callback is answered with null so the page can
            // open the chooser again.
            e.printStackTrace()
            mUploadMessages?.onReceiveValue(null)
            mUploadMessages = null
        }
    }

    fun openCamera() {
        val takePictureIntent = Intent(ACTION_IMAGE_CAPTURE)
        // Continues only when some activity can take the capture intent and the temp file was
        // created. Otherwise it falls through to answer the chooser with null.
        if (takePictureIntent.resolveActivity(packageManager) != null) {
            val photoFile = createImageFile()
            if (photoFile != null) {
                // The authority "$packageName.fileprovider" must match a FileProvider declared in
                // the manifest, or getUriForFile throws.
                mCapturedImageURI =
                    FileProvider.getUriForFile(this, "$packageName.fileprovider", photoFile)
                takePictureIntent.putExtra(MediaStore.EXTRA_OUTPUT, mCapturedImageURI)
                // Lets the camera app write into the Uri it is given.
                takePictureIntent.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION)
                startActivityForResult(takePictureIntent, CAMERA_REQUEST_CODE)
                return
            }
        }
        mUploadMessages?.onReceiveValue(null)
        mUploadMessages = null
    }

    private fun createImageFile(): File? {
        // 根据时间戳创建一个新的文件名
        val timeStamp = SimpleDateFormat("yyyyMMdd_HHmmss", Locale.getDefault()).format(Date())
        // The name combines a yyyyMMdd_HHmmss stamp with the prefix IMG_; createTempFile then
        // appends its own unique digits and ".jpg".
        val imageFileName = "IMG_" + timeStamp + "_"
        // externalCacheDir can be null when external storage is unavailable, and createTempFile
        // then uses the default temporary directory.
        val storageDir = externalCacheDir
        return try {
            // An IOException yields null, which openCamera treats as "cannot capture".
            File.createTempFile(imageFileName, ".jpg", storageDir)
        } catch (e: IOException) {
            e.printStackTrace()
            null
        }
    }

    // ###################### downloadQRCodeImage ######################

    private fun downloadQRCodeImage(context: Context, dataUrl: String) {
        // Requests both READ_MEDIA_IMAGES and WRITE_EXTERNAL_STORAGE; QrCodePermissionCallback
        // receives the data URL to act on once the request resolves.
        XXPermissions.with(context)
            .permission(Permission.READ_MEDIA_IMAGES, Permission.WRITE_EXTERNAL_STORAGE)
            .request(QrCodePermissionCallback(dataUrl, context))
    }

    // ###################### registerAccount ######################

    fun registerAccount(requestBody: String) {
        // Results come back through registerResponse, observed in onCreate, which sends
        // "user-register-result" to the page.
        viewModel.userRegister(cookieReg, requestBody)
    }

    // ###################### loginAccount ######################

    fun loginAccount(requestBody: String) {
        // Results come back through loginResponse, observed in onCreate, which sends
        // "user-login-result" to the page.
        viewModel.userLogin(cookieReg, requestBody)
    }

    // ###################### setupApiDomain ######################

    fun setupApiDomain() {
        // The counter goes up before the cached baseUrl is checked, so a call that finds no
        // baseUrl still counts toward the limit of 3 in onPageFinished.
        counterSetDomain++
        scopeLife {
            // 为了能加载到这些地址
            val baseUrl = cacheDiskUtils.getString("baseUrl")
            // Nothing is sent to the page until a baseUrl has been cached; the chat URLs fall back
            // to fixed defaults when their cache entries are null or empty.
            if (baseUrl != null) {
                LogUtils.d("setupApiDomain $baseUrl")
                var chatUrl = "https://chatapi.example"
                if (!cacheDiskUtils.getString("chat_api").isNullOrEmpty()) {
                    chatUrl = cacheDiskUtils.getString("chat_api")
                }
                var chatImgUrl = "https://chatimg.example"
                if (!cacheDiskUtils.getString("img_api").isNullOrEmpty()) {
                    chatImgUrl = cacheDiskUtils.getString("img_api")
                }
                // Sent to the page as the "set-base-domain" event through updateBaseApiUrl.
                val data = mapOf("apiUrl" to baseUrl, "chatUrl" to chatUrl, "chatImgUrl" to chatImgUrl)
                updateBaseApiUrl(data)
                // 延迟 1500 毫秒
                delay(1500)
                // Runs 1500 ms after the domain event; isShownPopupMessage makes the popup event
                // fire only once, so later domain setups skip it.
                sendEventPopupMessage()
            }
        }
    }

    fun sendEventPopupMessage() {
        // The flag is set before the JavaScript runs, so a failed evaluation is not retried.
        if (isShownPopupMessage) return
        isShownPopupMessage = true
        val mapData = mapOf(
            "event" to "show-message-popup",
        )
        val jsonMapData = GsonUtils.toJson(mapData)
        // Encoded twice, as in the login handler, so the page receives a JSON string instead of an
        // object.
        val jsCode = "transferData(${GsonUtils.toJson(jsonMapData)});"
        LogUtils.d("jsCode $jsCode")
        webView.evaluateJavascript(jsCode) {
            LogUtils.d("evaluateJavascript>>> $it")
        }
    }

    private fun updateBaseApiUrl(data: Map<String, String>) {
        // The page receives {"event":"set-base-domain","data":{apiUrl, chatUrl, chatImgUrl}} as a
        // JSON string.
        val mapData = mapOf(
            "event" to "set-base-domain",
            "data" to data
        )
        val jsonMapData = GsonUtils.toJson(mapData)
        val jsCode = "transferData(${GsonUtils.toJson(jsonMapData)});"
        LogUtils.d("jsCode $jsCode")
        webView.evaluateJavascript(jsCode) {
            LogUtils.d("evaluateJavascript>>> $it")
        }
    }

    // ###################### requestShowImageCaptcha ######################

    fun requestShowImageCaptcha() {
        // The captcha URL is built from the cached baseUrl; the request itself is carried out by
        // ShowImageCaptchaBlock on the IO dispatcher.
        val baseUrl = cacheDiskUtils.getString("baseUrl")
        var url = "$baseUrl/app-api/v/vCode?m=reg"
        // The timestamp parameter makes each request URL different, so an earlier captcha image is
        // not served from a cache.
        url += "&_t=${System.currentTimeMillis()}"
        scopeNetLife(dispatcher = Dispatchers.IO, block = ShowImageCaptchaBlock(url, this))
    }

    // ###################### Handle Network ######################

    private var networkReceiverRegistered = false
    /**
     * Assigned in onCreate before the splash can be hidden, so hideSplashImage always finds it
     * initialised.
     */
    private lateinit var networkStateReceiver: BroadcastReceiver
    /**
     * Last known connection state; it starts true so that the first broadcast after registration
     * does not count as a reconnection.
     */
    private var isConnected = true

    // ###################### Loading ######################

    fun hideSplashImage() {
        // Hides both the splash image and its countdown label in one posted task on the splash
        // view.
        splashImage.post {
            splashImage.visibility = View.GONE
            remainSecond.visibility = View.GONE
        }
        // Restores the colour last stored by updateStatusBarColor, if any, and leaves full-screen
        // mode.
        runOnUiThread {
            if (statusBarColor != null) {
                window.statusBarColor = Color.parseColor(statusBarColor)
            }
            ScreenUtils.setNonFullScreen(this)
        }
        // 注册网络状态监听Receiver
        if (!networkReceiverRegistered) {
            // The receiver is registered only after the splash is gone, and only once. The flag
            // lets onDestroy unregister only what was actually registered.
            val filter = IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION)
            registerReceiver(networkStateReceiver, filter)
            networkReceiverRegistered = true
        }
    }

    /**
     * Ignores empty colours and requests made while the splash is visible; such requests are
     * neither applied nor stored.
     */
    @SuppressLint("CheckResult")
    fun updateStatusBarColor(color: String?) {
        if (color == null || color.isEmpty()) return
        if (splashImage.visibility == View.VISIBLE) return
        try {
            // parseColor throws on an unknown colour string; the exception is caught before
            // statusBarColor is stored, so a bad value is not kept.
            window.statusBarColor = Color.parseColor(color)
            statusBarColor = color
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    /**
     * Always switches to the filesDir copy of the page, even if it was loaded from assets before.
     */
    fun reload() {
        currentUrl = localPath
        webView.loadUrl(currentUrl)
    }

    override fun onResume() {
        super.onResume()
        webView.onResume()
        LogUtils.d("onResume>>>")
        // Restarts the countdown from the beginning each time the activity resumes while the
        // splash is still visible.
        if (splashImage.visibility == View.VISIBLE) {
            // 一秒更新一次 remainSecond 一开始显示总秒数 直到等于0停止
            splashScope = scopeLife {
                // Three ticks, each after a 1000 ms wait, set the label to "2s", "1s" and then
                // "0s". On the last tick hideSplashImage runs, about three seconds after resume.
                for (i in 2 downTo 0) {
                    remainSecond.visibility = View.VISIBLE
                    delay(1000)
                    remainSecond.text = "${i}s"
                    if (i <= 0) {
                        hideSplashImage()
                    }
                }
            }
        }
    }

    override fun onPause() {
        super.onPause()
        // Cancels the countdown only while the splash is visible, which is the only case in which
        // onResume started it.
        if (splashImage.visibility == View.VISIBLE) {
            splashScope.cancel()
        }
        webView.onPause()
    }

    @Deprecated("Deprecated in Java")
    override fun onBackPressed() {
        // Back first walks the WebView history, and only closes the activity when there is no page
        // to go back to.
        if (webView.canGoBack()) {
            webView.goBack()
        } else {
            super.onBackPressed()
        }
    }

    @Deprecated("Deprecated in Java")
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)

        if (mUploadMessages != null && requestCode == GALLERY_REQUEST_CODE) {
            if (resultCode == RESULT_OK) {
                if (data != null) {
                    // A single selection arrives in data, several in clipData
                    val results: Array<Uri>? =
                        when {
                            // A single pick arrives in data.data; otherwise ClipDataWrapper turns
                            // clipData into the array.
                            data.data != null -> arrayOf(data.data!!)
                            else -> ClipDataWrapper.clipDataToArray(data.clipData)
                        }
                    // When RESULT_OK comes with a null Intent, nothing is sent here; the callback
                    // is cleared just below, so the final null send at the end of this method
                    // finds nothing to answer.
                    mUploadMessages?.onReceiveValue(results)
                }
            } else {
                mUploadMessages?.onReceiveValue(null)
            }
            mUploadMessages = null
        } else if (requestCode == CAMERA_REQUEST_CODE) {
            // A successful capture hands the pre-created file's Uri to the page. A cancelled
            // capture leaves the callback pending for the null send at the end of this method.
            if (resultCode == RESULT_OK) {
                if (mUploadMessages != null && mCapturedImageURI != null) {
                    mUploadMessages?.onReceiveValue(arrayOf(mCapturedImageURI!!))
                    mUploadMessages = null
                }
            }
        }

        // Request code 16 expects a "code" extra; only network URLs open in WebViewActivity, and
        // anything else shows a toast.
        if (resultCode == RESULT_OK && data != null && requestCode == 16) {
            // 获取二维码扫描结果数据
            val bundle = data.extras
            if (bundle != null) {
                val code = bundle.getString("code")
                LogUtils.d("code >>> $code")
                try {
                    // isNetworkUrl accepts only http and https URLs.
                    if (URLUtil.isNetworkUrl(code)) {
                        val intent = Intent(this, WebViewActivity::class.java)
                        intent.putExtra("url", code)
                        startActivity(intent)
                    } else {
                        ToastUtils.showShort("无效URL，无法打开")
                    }
                } catch (e: Exception) {
                    ToastUtils.showShort("无效的二维码")
                }
            }
        }
        // Any callback still pending after the branches above is answered with null and cleared,
        // so every result path ends with the chooser released.
        mUploadMessages?.onReceiveValue(null)
        mUploadMessages = null
    }

    override fun onDestroy() {
        // Cancelling an absent timer is skipped by the safe call.
        countdownTimer?.cancel()
        // The receiver is unregistered only if hideSplashImage registered it, because
        // unregistering one that was never registered throws.
        if (networkReceiverRegistered) {
            unregisterReceiver(networkStateReceiver)
        }
        super.onDestroy()
    }

}
