// Stand-in for the Net library (com.drake.net), which no registry here serves: a download's progress.
package com.drake.net.component

class Progress(private val currentByteCount: Long, private val totalByteCount: Long) {
    /** Percent done, 0 while the size is unknown. */
    fun progress(): Int = if (totalByteCount > 0) (currentByteCount * 100 / totalByteCount).toInt() else 0
}
