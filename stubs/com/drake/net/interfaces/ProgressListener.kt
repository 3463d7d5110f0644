// Stand-in for the Net library (com.drake.net), which no registry here serves: told of each downloaded chunk.
package com.drake.net.interfaces

import com.drake.net.component.Progress

abstract class ProgressListener {
    abstract fun onProgress(p: Progress)
}
