// Stand-in for the Net library (com.drake.net), which no registry here serves: a request and its download settings.
package com.drake.net.request

import com.drake.net.NetConfig
import com.drake.net.component.Progress
import com.drake.net.interfaces.ProgressListener
import com.google.gson.Gson
import java.io.File
import java.io.IOException
import java.lang.reflect.Type
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.ResponseBody

class UrlRequest(path: String) {
    private val url = if (path.startsWith("http")) path else NetConfig.host + path
    private lateinit var downloadDir: File
    private var downloadFileName: String? = null
    private val downloadListeners = mutableListOf<ProgressListener>()

    fun setDownloadDir(dir: File) {
        downloadDir = dir
    }

    fun setDownloadFileName(name: String) {
        downloadFileName = name
    }

    fun addDownloadListener(listener: ProgressListener) {
        downloadListeners += listener
    }

    /** Runs the request; a network error arrives as the cause of the IOException thrown. */
    fun execute(type: Type): Any? {
        try {
            client.newCall(Request.Builder().url(url).build()).execute().use { response ->
                if (!response.isSuccessful) throw IOException("GET $url answered ${response.code}")
                val body = response.body!!
                return when (type) {
                    String::class.java -> body.string()
                    File::class.java -> download(body, response.request.url.pathSegments.last())
                    else -> Gson().fromJson(body.charStream(), type)
                }
            }
        } catch (e: IOException) {
            throw IOException("GET $url failed", e)
        }
    }

    private fun download(body: ResponseBody, urlFileName: String): File {
        val file = File(downloadDir.apply { mkdirs() }, downloadFileName ?: urlFileName)
        val total = body.contentLength()
        var done = 0L
        val buffer = ByteArray(8192)
        body.byteStream().use { input ->
            file.outputStream().use { output ->
                while (true) {
                    val read = input.read(buffer)
                    if (read < 0) break
                    output.write(buffer, 0, read)
                    done += read
                    downloadListeners.forEach { it.onProgress(Progress(done, total)) }
                }
            }
        }
        return file
    }

    companion object {
        private val client = OkHttpClient()
    }
}
