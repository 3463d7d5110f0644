// Stand-in for the XPopup library (com.lxj.xpopup), which no registry here serves: its popup listeners.
package com.lxj.xpopup.interfaces

fun interface OnConfirmListener {
    fun onConfirm()
}

fun interface OnCancelListener {
    fun onCancel()
}
