// Stand-in for the XXPermissions library (com.hjq.permissions), which no registry here serves: it reports what the
// system has granted.
package com.hjq.permissions

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import androidx.core.content.ContextCompat

class XXPermissions private constructor(private val context: Context) {
    private val permissions = mutableListOf<String>()

    fun permission(vararg names: String) = apply { permissions += names }

    /**
     * Unlike XXPermissions, which asks the user for permissions not yet granted, this stub shows
     * no prompt and always passes doNotAskAgain as false.
     */
    fun request(callback: OnPermissionCallback) {
        val (granted, denied) = permissions.partition {
            ContextCompat.checkSelfPermission(context, it) == PackageManager.PERMISSION_GRANTED
        }
        if (granted.isNotEmpty()) callback.onGranted(granted.toMutableList(), denied.isEmpty())
        if (denied.isNotEmpty()) callback.onDenied(denied.toMutableList(), false)
    }

    companion object {
        @JvmStatic
        fun with(context: Context) = XXPermissions(context)
    }
}

object Permission {
    const val CAMERA = Manifest.permission.CAMERA
    const val READ_MEDIA_IMAGES = Manifest.permission.READ_MEDIA_IMAGES
    const val WRITE_EXTERNAL_STORAGE = Manifest.permission.WRITE_EXTERNAL_STORAGE
}

interface OnPermissionCallback {
    fun onGranted(permissions: MutableList<String>, allGranted: Boolean)

    fun onDenied(permissions: MutableList<String>, doNotAskAgain: Boolean) {}
}
