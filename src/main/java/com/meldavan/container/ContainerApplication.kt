package com.meldavan.container

import android.app.Application
import com.blankj.utilcode.util.Utils
import com.meldavan.container.ui.DownloadZipProgressBar
import com.tencent.mmkv.MMKV

class ContainerApplication : Application() {

    companion object {
        lateinit var mmkv: MMKV
        var downloadZipProgressBar: DownloadZipProgressBar? = null
    }

    override fun onCreate() {
        super.onCreate()
        Utils.init(this)
        MMKV.initialize(this)
        mmkv = MMKV.defaultMMKV()
    }
}
