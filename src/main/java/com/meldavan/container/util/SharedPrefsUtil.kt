/*
 * Stores string lists in the app's "shared_prefs" preferences as JSON array text.
 */
package com.meldavan.container.util

import android.content.Context
import com.blankj.utilcode.util.Utils
import org.json.JSONArray

object SharedPrefsUtil {
    private val preferences
        get() = Utils.getApp().getSharedPreferences("shared_prefs", Context.MODE_PRIVATE)

    fun saveStringArray(key: String, list: List<String>) {
        preferences.edit().putString(key, JSONArray(list).toString()).apply()
    }

    fun getStringArray(key: String): List<String> {
        // A missing key gives an empty list; a stored value that is not a JSON array makes
        // JSONArray throw.
        val array = JSONArray(preferences.getString(key, null) ?: return emptyList())
        return List(array.length()) { array.getString(it) }
    }
}
