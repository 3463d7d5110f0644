// Stand-in for the Net library (com.drake.net), which no registry here serves: its scope builders.
package com.drake.net.utils

import androidx.lifecycle.LifecycleOwner
import com.drake.net.scope.AndroidScope
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

/** Runs [block] on the main thread in a scope of its own. */
fun scope(block: suspend CoroutineScope.() -> Unit): AndroidScope = AndroidScope().also { it.launch(block = block) }

/** Runs [block] on the main thread until this owner is destroyed. */
fun LifecycleOwner.scopeLife(block: suspend CoroutineScope.() -> Unit): AndroidScope =
    AndroidScope(this).also { it.launch(block = block) }

/** Runs [block] on [dispatcher] until this owner is destroyed. */
fun LifecycleOwner.scopeNetLife(
    dispatcher: CoroutineDispatcher = Dispatchers.IO,
    block: suspend CoroutineScope.() -> Unit
): AndroidScope = AndroidScope(this, dispatcher).also { it.launch(block = block) }
