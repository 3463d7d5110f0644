/*
 * Probes candidate H5 domains with 5-second connect and read timeouts and reports the first one
 * that answers.
 */
package com.meldavan.container.util

import com.meldavan.container.API
import java.util.concurrent.TimeUnit
import okhttp3.OkHttpClient
import okhttp3.Request

object DomainManager {
    private val client = OkHttpClient.Builder()
        .connectTimeout(5, TimeUnit.SECONDS)
        .readTimeout(5, TimeUnit.SECONDS)
        .build()

    /** true 表示该地址应答 2xx; 网络错误时抛出异常 */
    fun isDomainAvailable(url: String): Boolean =
        client.newCall(Request.Builder().url(url).build()).execute().use { it.isSuccessful }

    /** 依次尝试已保存的 backup_domains 与 API.LIST_BASE_DOMAIN (最多 maxTries 个), 回调第一个可用的, 都不可用时回调 null */
    fun resolveDomain(maxTries: Int, callback: (String?) -> Unit) {
        // Saved domains come first: with two saved, two built-in and maxTries 3, both saved
        // domains and the first built-in one are checked.
        val candidates = (SharedPrefsUtil.getStringArray("backup_domains") + API.LIST_BASE_DOMAIN).take(maxTries)
        // Probes run one after another on the calling thread, which they block, and stop at the
        // first success; an exception counts as unavailable.
        callback(candidates.firstOrNull { runCatching { isDomainAvailable(it) }.getOrDefault(false) })
    }
}
