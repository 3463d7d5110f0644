// Stand-in for the XPopup library (com.lxj.xpopup), which no registry here serves: its confirm popup, shown as a
// plain AlertDialog.
package com.lxj.xpopup

import android.app.AlertDialog
import android.content.Context
import com.lxj.xpopup.interfaces.OnCancelListener
import com.lxj.xpopup.interfaces.OnConfirmListener

class XPopup {
    class Builder(private val context: Context) {
        private var dismissOnTouchOutside = true
        private var dismissOnBackPressed = true

        /** An AlertDialog is always released once dismissed. */
        fun isDestroyOnDismiss(destroy: Boolean) = this

        fun dismissOnTouchOutside(dismiss: Boolean) = apply { dismissOnTouchOutside = dismiss }

        fun dismissOnBackPressed(dismiss: Boolean) = apply { dismissOnBackPressed = dismiss }

        fun asConfirm(
            title: CharSequence?, content: CharSequence, cancelText: CharSequence, confirmText: CharSequence,
            confirmListener: OnConfirmListener?, cancelListener: OnCancelListener?, isHideCancel: Boolean
        ): AlertDialog {
            // XPopup's asConfirm returns its own ConfirmPopupView, while this stub returns a
            // framework AlertDialog; in both cases nothing shows until show() is called.
            val builder = AlertDialog.Builder(context)
                .setTitle(title)
                .setMessage(content)
                .setCancelable(dismissOnBackPressed)
                .setPositiveButton(confirmText) { _, _ -> confirmListener?.onConfirm() }
            if (!isHideCancel) builder.setNegativeButton(cancelText) { _, _ -> cancelListener?.onCancel() }
            return builder.create().apply { setCanceledOnTouchOutside(dismissOnTouchOutside) }
        }
    }
}
