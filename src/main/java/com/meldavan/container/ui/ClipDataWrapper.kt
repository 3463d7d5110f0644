/*
 * Turns a gallery multi-pick ClipData into an array of its item Uris, giving null for a null or
 * empty ClipData.
 */
package com.meldavan.container.ui

import android.content.ClipData
import android.net.Uri

object ClipDataWrapper {
    // 相册多选时的各个 Uri, 没有时为 null
    fun clipDataToArray(clipData: ClipData?): Array<Uri>? =
        clipData?.takeIf { it.itemCount > 0 }?.let { data -> Array(data.itemCount) { data.getItemAt(it).uri } }
}
