/*
 * Once storage permission is fully granted, decodes the base64 part of a data URL into a bitmap
 * and inserts it into the media store, then toasts success or failure; a denial only shows a
 * toast.
 */
package com.meldavan.container.ui

import android.content.Context
import android.graphics.BitmapFactory
import android.provider.MediaStore
import android.util.Base64
import android.widget.Toast
import com.hjq.permissions.OnPermissionCallback

// 获得存储权限后把 data:image/...;base64, 图片保存到相册
class QrCodePermissionCallback(private val dataUrl: String, private val context: Context) : OnPermissionCallback {

    override fun onGranted(permissions: MutableList<String>, allGranted: Boolean) {
        // A partial grant does nothing, not even a toast.
        if (!allGranted) return
        val bytes = Base64.decode(dataUrl.substringAfter("base64,"), Base64.DEFAULT)
        val bitmap = BitmapFactory.decodeByteArray(bytes, 0, bytes.size)
        // Undecodable bytes give a null bitmap, and a null insert result also counts as failure.
        val saved = bitmap != null &&
            MediaStore.Images.Media.insertImage(context.contentResolver, bitmap, "qrcode_${System.currentTimeMillis()}", null) != null
        Toast.makeText(context, if (saved) "图片保存成功" else "保存失败", Toast.LENGTH_SHORT).show()
    }

    override fun onDenied(permissions: MutableList<String>, doNotAskAgain: Boolean) {
        Toast.makeText(context, "获取存储权限失败", Toast.LENGTH_SHORT).show()
    }
}
