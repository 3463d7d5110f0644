// Stand-in for MMKV (com.tencent.mmkv), whose native library cannot load on this JVM: a key-value store kept in the
// app's SharedPreferences.
package com.tencent.mmkv

import android.content.Context
import android.content.SharedPreferences

class MMKV private constructor(private val preferences: SharedPreferences) {

    fun decodeString(key: String, defaultValue: String?): String? = preferences.getString(key, defaultValue)

    fun encode(key: String, value: String): Boolean = preferences.edit().putString(key, value).commit()

    companion object {
        private lateinit var context: Context

        @JvmStatic
        fun initialize(context: Context) {
            this.context = context.applicationContext
        }

        @JvmStatic
        fun defaultMMKV() = MMKV(context.getSharedPreferences("mmkv.default", Context.MODE_PRIVATE))
    }
}
