package com.meldavan.container.ui

import android.content.ContentValues
import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.os.Build
import android.provider.MediaStore
import android.util.Base64
import android.widget.Toast
import com.blankj.utilcode.util.ImageUtils
import com.hjq.permissions.OnPermissionCallback

// 获得存储权限后把 data:image/...;base64, 图片保存到相册
class QrCodePermissionCallback(private val dataUrl: String, private val context: Context) : OnPermissionCallback {

    override fun onGranted(permissions: MutableList<String>, allGranted: Boolean) {
        if (!allGranted) return
        val bytes = Base64.decode(dataUrl.substringAfter("base64,"), Base64.DEFAULT)
        val saved = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            // 以图片自身的 MIME 类型写入相册 (ImageUtils.save2Album 写入的 image/* 不被 MediaStore 接受)
            val values = ContentValues().apply {
                put(MediaStore.Images.Media.DISPLAY_NAME, "qrcode_${System.currentTimeMillis()}")
                put(MediaStore.Images.Media.MIME_TYPE, dataUrl.substringAfter("data:").substringBefore(";"))
            }
            val uri = context.contentResolver.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values)
            uri != null && context.contentResolver.openOutputStream(uri)?.use { it.write(bytes) } != null
        } else {
            val bitmap = BitmapFactory.decodeByteArray(bytes, 0, bytes.size)
            bitmap != null && ImageUtils.save2Album(bitmap, Bitmap.CompressFormat.PNG) != null
        }
        Toast.makeText(context, if (saved) "图片保存成功" else "保存失败", Toast.LENGTH_SHORT).show()
    }

    override fun onDenied(permissions: MutableList<String>, doNotAskAgain: Boolean) {
        Toast.makeText(context, "获取存储权限失败", Toast.LENGTH_SHORT).show()
    }
}
