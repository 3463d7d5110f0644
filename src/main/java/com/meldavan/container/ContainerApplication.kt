/*
 * Sets up app-wide services at start-up: the utilcode helpers, MMKV with its default instance kept
 * in the companion field, and the host that relative network requests go to.
 */
package com.meldavan.container

import android.app.Application
import com.blankj.utilcode.util.Utils
import com.drake.net.NetConfig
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
        // 相对路径的请求 (如热更新) 发往更新服务器
        NetConfig.host = API.LIST_BASE_API_DOMAIN[0]
        MMKV.initialize(this)
        mmkv = MMKV.defaultMMKV()
    }
}
