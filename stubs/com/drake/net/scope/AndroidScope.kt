// Stand-in for the Net library (com.drake.net), which no registry here serves: a coroutine scope that ends with
// its lifecycle and logs a failure instead of crashing the app.
package com.drake.net.scope

import android.util.Log
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.LifecycleOwner
import kotlin.coroutines.CoroutineContext
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.CoroutineExceptionHandler
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel

class AndroidScope(lifecycleOwner: LifecycleOwner? = null, dispatcher: CoroutineDispatcher = Dispatchers.Main) :
    CoroutineScope {

    override val coroutineContext: CoroutineContext = SupervisorJob() + dispatcher +
        CoroutineExceptionHandler { _, e -> Log.e("AndroidScope", "scope failed", e) }

    init {
        lifecycleOwner?.lifecycle?.addObserver(LifecycleEventObserver { _, event ->
            if (event == Lifecycle.Event.ON_DESTROY) cancel()
        })
    }

    fun cancel() = coroutineContext.cancel()
}
