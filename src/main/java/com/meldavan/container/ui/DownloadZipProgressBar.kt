/*
 * Shows a horizontal 0 to 100 progress bar that attaches itself to the bottom of the activity's
 * content when it is built. It stays hidden until show(), which resets the progress to 0.
 * updateProgress sets a percent, and hide takes the bar out of the layout.
 */
package com.meldavan.container.ui

import android.app.Activity
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.ProgressBar

// 热更新下载 zip 时显示在页面底部的进度条
class DownloadZipProgressBar(activity: Activity) :
    ProgressBar(activity, null, android.R.attr.progressBarStyleHorizontal) {

    init {
        max = 100
        visibility = View.GONE
        activity.addContentView(
            this, FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.BOTTOM)
        )
    }

    fun show() {
        progress = 0
        visibility = View.VISIBLE
    }

    fun updateProgress(percent: Int) {
        progress = percent
    }

    fun hide() {
        visibility = View.GONE
    }
}
