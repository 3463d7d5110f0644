/*
 * Shows a non-cancelable update dialog for the CheckUpdateBean passed in the fragment arguments.
 * Tapping update downloads a zip from the cached API's scheme and host plus the bean's download
 * path, unzips it into filesDir, records the version and reloads the host activity. If that step
 * throws, it falls back to downloading an APK from download_url and handing it to the installer.
 * showVersionsUpdateDialog must set the arguments and both lateinit callbacks before show, because
 * init reads them. Forced updates hide the dismiss controls and show an exit button instead.
 */
package com.meldavan.container.ui.dialog.versions

import android.content.res.Resources
import android.os.Build
import android.os.Bundle
import android.util.TypedValue
import android.view.Gravity
import android.view.View
import androidx.appcompat.app.AppCompatActivity
import com.blankj.utilcode.util.AppUtils
import com.blankj.utilcode.util.CacheDiskUtils
import com.blankj.utilcode.util.LogUtils
import com.blankj.utilcode.util.ToastUtils
import com.blankj.utilcode.util.ZipUtils
import com.drake.net.Get
import com.drake.net.utils.scope
import com.meldavan.container.API
import com.meldavan.container.R
import com.meldavan.container.bean.CheckUpdateBean
import com.meldavan.container.databinding.DialogVersionsUpdateBinding
import com.meldavan.container.ui.ContainerActivity
import com.meldavan.container.ui.dialog.BaseDialogFragment
import java.io.File
import java.net.URL
import kotlinx.coroutines.coroutineScope

class VersionsUpdateDialogFragment :
    BaseDialogFragment<DialogVersionsUpdateBinding>(R.layout.dialog_versions_update) {
    lateinit var onClosePopup: () -> Unit
    lateinit var onExitAppListener: () -> Unit
    private val cacheDiskUtils: CacheDiskUtils = CacheDiskUtils.getInstance("cache")

    override fun init() {

        isCancelable = false
        binding.dismiss.setOnClickListener {
            dismiss()
            onClosePopup.invoke()
        }
        binding.layoutDismiss.setOnClickListener {
            dismiss()
            onClosePopup.invoke()
        }
        binding.txtDismiss.setOnClickListener {
            dismiss()
            onClosePopup.invoke()
        }
        // Both !! throw if the bundle or the bean is absent; API 33 and later use the typed
        // getParcelable overload.
        val checkUpdateBean =
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                arguments!!.getParcelable(
                    "checkUpdateBean",
                    CheckUpdateBean::class.java
                )
            } else {
                arguments!!.getParcelable<CheckUpdateBean>("checkUpdateBean")
            }!!
        binding.bean = checkUpdateBean
        // Only the value 1 marks a forced update; any other value keeps the dismiss controls.
        if (checkUpdateBean.is_force == 1) {
            binding.dismiss.visibility = View.GONE
            binding.txtDismiss.visibility = View.GONE
            binding.exit.visibility = View.VISIBLE
            dialog?.setCancelable(false)
        }

        // Taps within 500 ms of the last accepted tap are ignored, so a tap at 1000 ms followed by
        // one at 1300 ms starts only one download.
        var lastClickTime: Long = 0
        binding.update.setOnClickListener {
            //兼容快速点击
            if (System.currentTimeMillis() - lastClickTime < 500) {
                return@setOnClickListener
            }
            lastClickTime = System.currentTimeMillis()
            val zipDownloadPath = checkUpdateBean.download
            // Uses the first LIST_BASE_API_DOMAIN entry when "update_api" is not cached.
            val api = cacheDiskUtils.getString("update_api", API.LIST_BASE_API_DOMAIN[0])
            scope {
                // Exceptions from the URL parse or the zip download reach this catch. Unzip errors
                // are handled inside downloadZip, so they never reach it. An empty download_url
                // means no APK retry happens.
                try {
                    downloadZip(getBaseUrl(api) + zipDownloadPath, checkUpdateBean.version_num)
                } catch (e: Exception) {
                    val download = checkUpdateBean.download_url
                    if (!download.isNullOrEmpty()) {
                        downloadApk(
                            checkUpdateBean.version_num.toString(),
                            download,
                            checkUpdateBean.version_num
                        )
                    }
                    e.printStackTrace()
                }
            }
            // scope launches asynchronously, so this toast appears before any download finishes.
            ToastUtils.showShort("更新中...")
        }
        binding.exit.setOnClickListener(object : View.OnClickListener {
            //兼容快速点击
            var lastClickTime: Long = 0

            override fun onClick(v: View) {
                //兼容快速点击
                if (System.currentTimeMillis() - lastClickTime < 500) {
                    return
                }
                lastClickTime = System.currentTimeMillis()

                onExitAppListener.invoke()
            }
        })
    }

    // 从完整 URL 中提取 http://xxx
    private fun getBaseUrl(fullUrl: String): String {
        val url = URL(fullUrl)
        return "${url.protocol}://${url.host}"
    }

    /**
     * 下载APK文件
     */
    private fun downloadApk(fileName: String, apkUrl: String, version: Int) {
        // Skips the download when the fragment is detached. Otherwise the APK is saved as
        // "<version_num>.apk" in cacheDir and then passed to the installer.
        activity ?: return
        scope {
            val file = Get<File>(apkUrl) {
                setDownloadFileName("$fileName.apk")
                setDownloadDir(requireActivity().cacheDir)
            }.await()
            AppUtils.installApp(file)
        }
    }

    /**
     * Being suspend with coroutineScope lets a failed download throw to the caller's catch and
     * trigger the APK fallback.
     */
    private suspend fun downloadZip(zipUrl: String, version: Int) {
        activity ?: return
        coroutineScope {
            val file = Get<File>(zipUrl) {
                setDownloadDir(requireActivity().cacheDir)
            }.await()
            try {
                ZipUtils.unzipFile(file, requireActivity().filesDir)
                // The version is stored as a string only after unzipping succeeds.
                cacheDiskUtils.put("version", version.toString())
                (activity as ContainerActivity).reload()
                dismiss()
            } catch (e: Exception) {
                LogUtils.e("unzipFile $e")
                dismiss()
            }
        }
    }

    override fun getDialogWidth(): Int {
        // Converts 320 by 420 dp to pixels using the system display metrics.
        return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 320f, Resources.getSystem().displayMetrics).toInt()
    }

    override fun getDialogHeight(): Int {
        return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 420f, Resources.getSystem().displayMetrics).toInt()
    }

    override fun getDialogGravity(): Int {
        return Gravity.CENTER
    }

}

fun showVersionsUpdateDialog(activity: AppCompatActivity, bean: CheckUpdateBean, onClose: () -> Unit) {
    VersionsUpdateDialogFragment().apply {
        arguments = Bundle().apply { putParcelable("checkUpdateBean", bean) }
        onClosePopup = onClose
        // On a forced update, exit calls finishAffinity on the activity that opened the dialog.
        onExitAppListener = { activity.finishAffinity() }
    }.show(activity.supportFragmentManager, "VersionsUpdateDialog")
}
