// Stand-in for the Net library (com.drake.net), which no registry here serves: its GET request, done with OkHttp.
package com.drake.net

import com.drake.net.request.UrlRequest
import com.google.gson.reflect.TypeToken
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.async

/**
 * GETs [path] on the IO dispatcher. M = String gives the body, M = File downloads it, any other M is read
 * from the JSON body. A failure does not cancel the calling scope: it is thrown by await().
 */
inline fun <reified M> CoroutineScope.Get(path: String, noinline block: (UrlRequest.() -> Unit)? = null): Deferred<M> {
    val type = object : TypeToken<M>() {}.type
    return async(Dispatchers.IO + SupervisorJob()) {
        UrlRequest(path).apply { block?.invoke(this) }.execute(type) as M
    }
}
