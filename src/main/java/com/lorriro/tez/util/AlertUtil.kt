/*
 * Builds and shows one AlertDialog at a time on the given context, keeping the last one built in
 * alertDialog. A call made while that dialog is still showing returns it unchanged rather than
 * opening a second one. Each button handler dismisses the dialog before running the caller's
 * onClick.
 */
package com.lorriro.tez.util

import android.content.Context
import android.content.DialogInterface
import androidx.appcompat.app.AlertDialog
import com.lorriro.tez.R

class AlertUtil(private val context: Context) {
    var alertDialog: AlertDialog? = null
        private set

    fun showAlert(
        message: String?,
        positiveButton: PositiveButton?,
        negativeButton: NegativeButton?,
        cancellable : Boolean,
        title: String? = context.getString(R.string.app_name)
    ): AlertDialog {
        // The new message, buttons, title and cancellable flag are all ignored while the earlier
        // dialog is showing.
        if (alertDialog != null && alertDialog!!.isShowing) return alertDialog!!
        val builder = AlertDialog.Builder(context)
        // The title defaults to the app name, and an explicit null shows no title.
        if (title != null) builder.setTitle(title)
        if (message != null) builder.setMessage(message)
        if (positiveButton != null) {
            builder.setPositiveButton(positiveButton.text) { dialog: DialogInterface, id: Int ->
                dialog.dismiss()
                positiveButton.onClick(dialog, id)
            }
        }
        // A positive button needs only a non-null object, but a negative button is also skipped
        // when its text is null.
        if (negativeButton?.text != null) {
            builder.setNegativeButton(negativeButton.text) { dialog: DialogInterface, id: Int ->
                dialog.dismiss()
                negativeButton.onClick(dialog, id)
            }
        }
        alertDialog = builder.create()
        alertDialog!!.setCancelable(cancellable)
        alertDialog!!.show()
        return alertDialog!!
    }

    fun dismiss() {
        if(alertDialog != null && alertDialog!!.isShowing) {
            alertDialog!!.dismiss()
        }
    }

    abstract class PositiveButton(var text: String) {
        abstract fun onClick(dialog: DialogInterface, which: Int)
    }

    abstract class NegativeButton(var text: String?) {
        abstract fun onClick(dialog: DialogInterface, which: Int)
    }
}
