/*
 * Exposes native Android actions to the page in a WebView through @JavascriptInterface methods.
 * The WebView calls these off the main thread, so most of them switch to the activity's UI thread
 * before touching views, intents or the status bar. Account, captcha and status-bar calls are
 * forwarded to ContainerActivity, while finish and back go through overridable native hooks. For
 * updates, update or hotUpdate calls updateInner, which fetches version JSON and hands it to
 * downloadZip; downloadZip downloads and unzips into filesDir, stores the installed version in
 * ContainerApplication.mmkv under "h5_version", and reloads the page.
 */
package com.meldavan.container.ui.web

import android.content.ClipData
import android.content.ClipboardManager
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.drawable.Drawable
import android.net.Uri
import android.provider.MediaStore
import android.webkit.JavascriptInterface
import android.webkit.WebView

import androidx.appcompat.app.AppCompatActivity

import com.blankj.utilcode.util.AppUtils
import com.blankj.utilcode.util.BarUtils
import com.blankj.utilcode.util.CacheDiskUtils
import com.blankj.utilcode.util.FileUtils
import com.blankj.utilcode.util.LogUtils
import com.blankj.utilcode.util.ScreenUtils
import com.blankj.utilcode.util.ToastUtils
import com.blankj.utilcode.util.ZipUtils
import com.bumptech.glide.Glide
import com.bumptech.glide.request.target.CustomTarget
import com.bumptech.glide.request.transition.Transition
import com.drake.net.Get
import com.drake.net.component.Progress
import com.drake.net.interfaces.ProgressListener
import com.drake.net.utils.scope
import com.meldavan.container.API
import com.meldavan.container.ContainerApplication
import com.meldavan.container.ui.ContainerActivity

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject

import java.io.File

/**
 * Both constructor values are nullable, and calls on the activity use safe calls, so with a null
 * activity most methods do nothing. The class and many of its methods are open, so a subclass can
 * replace single bridge actions.
 */
open class CommonJavaScriptInterface(val webView: WebView?, private val activity: AppCompatActivity?) {

    @JavascriptInterface
    fun finish() {
        // Delegates to the open hook, so a subclass can change what closing means without
        // redeclaring the JavaScript-facing method.
        nativeFinish()
    }

    @JavascriptInterface
    fun back() {
        LogUtils.d("返回")
        // back and finish behave the same unless a subclass overrides nativeBack or nativeFinish.
        nativeBack()
    }

    // region 原生调用

    open fun nativeBack() {
        activity?.finish()
    }

    open fun nativeFinish() {
        activity?.finish()
    }

    @JavascriptInterface
    open fun hideSplash() {
    }

    /**
     * 请求新的图片验证码
     */
    @JavascriptInterface
    fun requireNewCaptcha() {
        LogUtils.d("requireNewCaptcha")
        // Precondition: the host activity must be a ContainerActivity, otherwise the cast throws
        // ClassCastException on the UI thread.
        activity?.runOnUiThread {
            (activity as ContainerActivity).requestShowImageCaptcha()
        }
    }

    /**
     * 登录账号
     */
    @JavascriptInterface
    fun userLogin(request: String) {
        // The raw request string from JavaScript is passed unchanged to loginAccount.
        activity?.runOnUiThread {
            LogUtils.d("userLogin")
            (activity as ContainerActivity).loginAccount(request)
        }
    }

    /**
     * 注册账号
     */
    @JavascriptInterface
    fun userRegister(request: String) {
        activity?.runOnUiThread {
            LogUtils.d("userRegister")
            (activity as ContainerActivity).registerAccount(request)
        }
    }

    /**
     * 全屏
     */
    @JavascriptInterface
    open fun fullScreen() {
        LogUtils.d("全屏")
        activity?.runOnUiThread {
            // toggleFullScreen flips the current state, so two calls restore the original window
            // mode.
            ScreenUtils.toggleFullScreen(activity)
        }
    }

    /**
     * 系统浏览器打开，传入地址
     */
    @JavascriptInterface
    open fun openSystemBrowser(url: String) {
        LogUtils.d("openSystemBrowser >>> $url")
        try {
            // Uri.parse does not validate the address. If no app can handle the intent,
            // startActivity throws ActivityNotFoundException, which the catch only logs.
            val uri = Uri.parse(url)
            val intent = Intent(Intent.ACTION_VIEW, uri)
            activity?.startActivity(intent)
        } catch (e: Exception) {
            e.printStackTrace()
            LogUtils.e("openSystemBrowser ", e.toString())
        }
    }

    /**
     * APP内部打开，传入地址和标志，isLandscape 为 true 时横屏，否则竖屏
     */
    @JavascriptInterface
    open fun openInnerBrowser(url: String, isLandscape: Boolean) {
        LogUtils.d("系统浏览器打开 >>> $url")
        activity?.runOnUiThread {
            // Passes the address and orientation flag as the "url" and "isLandscape" extras;
            // openThirdPartyGame builds the identical intent.
            val intent = Intent(activity, WebViewActivity::class.java)
            intent.putExtra("url", url)
            intent.putExtra("isLandscape", isLandscape)
            activity.startActivity(intent)
        }
    }

    /**
     * 清理缓存
     */
    @JavascriptInterface
    open fun clearCache() {
        activity?.runOnUiThread {
            val cacheDir = activity.cacheDir
            // Deletes only the contents of cacheDir and keeps the directory itself; hot-update
            // zips and unzipped files live in filesDir and are not touched.
            val result = FileUtils.deleteFilesInDir(cacheDir?.absolutePath)
            if (result) {
                ToastUtils.showShort("缓存已清理")
            } else {
                // A false result is only logged, so JavaScript gets no sign of the failure.
                LogUtils.d("清理缓存失败")
            }
        }
    }

    /**
     * 热更新
     */
    @JavascriptInterface
    open fun hotUpdate() {
        // Passes this path as is, with no cached address override and no timestamp parameter.
        updateInner("/gov/api/download?cate_id=10&platform=2&update_method=1")
    }

    /**
     * 更新
     */
    @JavascriptInterface
    open fun update() {
        // A saved "update_api" entry in the "cache" disk cache takes precedence; otherwise the
        // first entry of API.LIST_BASE_DOMAIN is joined with the default path.
        val apiUrl = CacheDiskUtils.getInstance("cache").getString("update_api", null)
            ?: (API.LIST_BASE_DOMAIN[0] + "/gov/api/download?cate_id=10&platform=2&update_method=2")
        // 地址已带查询参数时用 & 追加时间戳
        val separator = if (apiUrl.contains('?')) "&" else "?"
        updateInner("${apiUrl}${separator}_t=${System.currentTimeMillis()}")
    }

    /**
     * Suspends on the GET inside scope, parses the body as JSON, and passes data.version and
     * data.url to downloadZip only when "code" is 0.
     */
    private fun updateInner(api: String) {
        scope {
            // 热更情况
            val response = JSONObject(Get<String>(api).await())
            // A missing "code" defaults to -1 and shows the no-update toast like any non-zero
            // code. getJSONObject and getString throw JSONException if data, version or url is
            // absent.
            val code = response.optInt("code", -1)
            if (code == 0) {
                val data = response.getJSONObject("data")
                val version = data.getString("version")
                val zipUrl = data.getString("url")
                LogUtils.d("热更新地址：$zipUrl")
                LogUtils.d("热更新版本：$version")
                downloadZip(zipUrl, version)
            } else {
                ToastUtils.showShort("没有热更新版本可用")
            }
        }
    }

    /**
     * 打开三方地址（游戏平台）
     */
    @JavascriptInterface
    fun openThirdPartyGame(url: String, isLandscapeMode: Boolean) {
        // Builds the same intent as openInnerBrowser, so both open WebViewActivity with the same
        // extras.
        LogUtils.d("openThirdPartyGame $url $isLandscapeMode")
        activity?.runOnUiThread {
            val intent = Intent(activity, WebViewActivity::class.java)
            intent.putExtra("url", url)
            intent.putExtra("isLandscape", isLandscapeMode)
            activity.startActivity(intent)
        }
    }

    /**
     * 旋转
     */
    @JavascriptInterface
    open fun rotate(isLandscape: Boolean) {
        // Only logs; a subclass must override this to change orientation.
        LogUtils.d("旋转 $isLandscape")
    }

    /**
     * 打开微信
     */
    @JavascriptInterface
    open fun openWx() {
        // Launches the package's launcher activity through an explicit component. The install
        // check comes first, so a missing app gets a toast instead of a failed start.
        if (AppUtils.isAppInstalled("com.tencent.mm")) {
            val intent = Intent()
            val cmp = ComponentName("com.tencent.mm", "com.tencent.mm.ui.LauncherUI")
            intent.action = Intent.ACTION_MAIN
            intent.addCategory(Intent.CATEGORY_LAUNCHER)
            // FLAG_ACTIVITY_NEW_TASK opens the other app in its own task rather than on this app's
            // back stack.
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            intent.component = cmp
            activity?.startActivity(intent)
        } else {
            ToastUtils.showShort("抱歉，未安装微信")
        }
    }

    /**
     * 打开支付宝
     */
    @JavascriptInterface
    open fun openAlipay() {
        // Same explicit-launch pattern as openWx, with a different package and activity.
        if (AppUtils.isAppInstalled("com.eg.android.AlipayGphone")) {
            val intent = Intent()
            val cmp = ComponentName("com.eg.android.AlipayGphone", "com.eg.android.AlipayGphone.AlipayLogin")
            intent.action = Intent.ACTION_MAIN
            intent.addCategory(Intent.CATEGORY_LAUNCHER)
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            intent.component = cmp
            activity?.startActivity(intent)
        } else {
            ToastUtils.showShort("抱歉，未安装支付宝")
        }
    }

    /**
     * 扫码
     */
    @JavascriptInterface
    open fun scan() {
    }

    /**
     * 保存 imageUrl 的图片到本地相册
     */
    @JavascriptInterface
    open fun saveToAlbum(imageUrl: String) {
        activity?.let {
            // Glide loads the address as a Bitmap and delivers it to the CustomTarget callback;
            // nothing happens if the activity is null.
            Glide.with(it.baseContext)
                .asBitmap()
                .load(imageUrl)
                .into(object : CustomTarget<Bitmap>() {
                    override fun onResourceReady(resource: Bitmap, transition: Transition<in Bitmap>?) {
                        // MediaStore 只接受具体的 MIME 类型, ImageUtils.save2Album 写入的是 image/*
                        val uri = MediaStore.Images.Media.insertImage(it.contentResolver, resource, System.currentTimeMillis().toString(), null)
                        if (uri != null) {
                            ToastUtils.showShort("已保存到相册")
                        } else {
                            LogUtils.e("saveToAlbum 保存失败 $imageUrl")
                        }
                    }

                    // Nothing from the bitmap is kept after saving, so there is nothing to release
                    // when Glide clears the load.
                    override fun onLoadCleared(placeholder: Drawable?) {
                    }
                })
        }
    }

    /**
     * 状态栏颜色
     */
    @JavascriptInterface
    open fun statusBarColor(color: String?) {
        // Null or empty colors return before any UI work. The try catches failures from the cast
        // or from updateStatusBarColor, so bad input is only logged.
        if (color.isNullOrEmpty()) return
        activity?.runOnUiThread {
            try {
                (activity as ContainerActivity).updateStatusBarColor(color)
            } catch (e: Exception) {
                LogUtils.e("statusBarColor ", e.toString())
            }
        }
    }

    @JavascriptInterface
    open fun setStatusBarLightMode(isLightMode: Boolean) {
        activity?.runOnUiThread {
            BarUtils.setStatusBarLightMode(activity, !isLightMode)
        }
    }

    /**
     * 刷新
     */
    @JavascriptInterface
    open fun refresh() {
        // WebView methods must run on the UI thread, so reload is posted there.
        activity?.runOnUiThread { webView?.reload() }
    }

    /**
     * 复制到剪切板
     */
    @JavascriptInterface
    open fun copyToClipboard(text: String) {
        LogUtils.d("copyToClipboard >>> $text")
        // Empty text returns early, so the clipboard keeps its previous content.
        if (text.isEmpty()) return
        activity?.runOnUiThread {
            try {
                val clipboardManager = activity.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
                val clipData = ClipData.newPlainText("label", text)
                clipboardManager.setPrimaryClip(clipData)
            } catch (e: Exception) {
                LogUtils.e("copyToClipboard ", e.toString())
            }
        }
    }

    // endregion

    private fun downloadZip(zipUrl: String, version: String) {
        // 下载地址的zip压缩包文件
        if (activity == null) return
        // Checks the version, then downloads the zip into filesDir unless a file for that version
        // already exists. It unzips on Dispatchers.IO and records the version only after a
        // non-empty unzip.
        scope {
            // H5版本号
            val oldVersion = ContainerApplication.mmkv.decodeString("h5_version", "0")
            LogUtils.d("H5 oldVersion $oldVersion")
            // Versions compare as integers. With "9" stored and "12" from the server, 12 > 9 and
            // the update proceeds; an equal or lower version shows the up-to-date toast. The
            // default "0" lets any positive version install on first run, and a non-numeric
            // version makes toInt throw NumberFormatException.
            if (version.toInt() <= oldVersion!!.toInt()) {
                ToastUtils.showShort("已经是最新版本")
                return@scope
            }
            // 保存zip文件的目标路径
            val destDir = activity.filesDir
            // The zip is named by version, for example "12.zip", so a second attempt at the same
            // version skips the download.
            val zipPath = "${destDir}/$version.zip"
            // 显示进度条
            activity.runOnUiThread {
                ContainerApplication.downloadZipProgressBar?.show()
            }
            val file = File(zipPath)
            try {
                // 如果已经下载过了，直接解压
                if (!file.exists()) {
                    // Each progress callback pushes the value to the shared progress bar on the UI
                    // thread.
                    Get<File>(zipUrl) {
                        setDownloadDir(destDir)
                        setDownloadFileName(file.name)
                        addDownloadListener(object : ProgressListener() {
                            override fun onProgress(p: Progress) {
                                activity.runOnUiThread {
                                    ContainerApplication.downloadZipProgressBar?.updateProgress(p.progress())
                                }
                            }
                        })
                    }.await()
                }
            } finally {
                // The finally block hides the progress bar whether the download succeeds or
                // throws, so a failed download does not leave it on screen.
                activity.runOnUiThread {
                    ContainerApplication.downloadZipProgressBar?.hide()
                }
            }
            // 解压zip文件
            LogUtils.d("解压文件 ${destDir.absolutePath}")
            val unzippedFiles = withContext(Dispatchers.IO) {
                ZipUtils.unzipFile(file, destDir)
            }
            // On a null or empty result the stored version stays unchanged, so a later call
            // retries this version and reuses the downloaded zip.
            if (!unzippedFiles.isNullOrEmpty()) {
                ToastUtils.showShort("热更新成功")
                // 存储版本号
                ContainerApplication.mmkv.encode("h5_version", version)
                // 重载webview内容
                webView?.reload()
            } else {
                LogUtils.e("热更新失败")
            }
        }
    }
}
