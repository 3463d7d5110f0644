// Stand-in for the Net library (com.drake.net), which no registry here serves: its ViewModel scope builder,
// in the package where the library puts it.
package androidx.lifecycle

import android.util.Log
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.CoroutineExceptionHandler
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

/** Runs [block] on [dispatcher] until this ViewModel is cleared; a failure is logged. */
fun ViewModel.scopeNetLife(
    dispatcher: CoroutineDispatcher = Dispatchers.IO,
    block: suspend CoroutineScope.() -> Unit
): Job = viewModelScope.launch(dispatcher + CoroutineExceptionHandler { _, e ->
    Log.e("scopeNetLife", "scope failed", e)
}, block = block)
