/*
 * Base fragment that gives screens shared UI helpers: inline input errors, modal dialogs that
 * report button presses to an ActionCallback as "ACTION_POSITIVE" or "ACTION_NEGATIVE", a reusable
 * loading dialog, keyboard hiding, argument lookup and a lookup notifier panel. The loading dialog
 * lives in loadingDialog, which showLoading, hideLoading and isLoading all read. The lookup
 * methods act on views with fixed ids in the subclass's layout: startLookUp shows progress,
 * showLookUpMessage replaces it with a message, and lookUpCompleted hides the panel. The dialog
 * and lookup helpers call requireContext or requireView, so they need an attached fragment with a
 * created view.
 */
package com.lorriro.tez.screen.base

import android.annotation.SuppressLint
import android.app.Activity
import android.view.View
import android.view.inputmethod.InputMethodManager
import android.widget.FrameLayout
import android.widget.LinearLayout

import androidx.annotation.StringRes
import androidx.appcompat.app.AlertDialog
import androidx.core.widget.ContentLoadingProgressBar
import androidx.fragment.app.Fragment

import com.google.android.material.textfield.TextInputLayout
import com.lorriro.tez.R
import com.lorriro.tez.helpers.ActionCallback
import com.lorriro.tez.util.nullOrValue
import com.lorriro.tez.widget.TezButton
import com.lorriro.tez.widget.TezTextView

import kotlinx.android.synthetic.main.layout_dialog_input.view.*

open class TezFragment : Fragment() {
    // Null until the first showLoading call, then kept and reused, so hideLoading and isLoading
    // treat null as "not loading".
    private var loadingDialog: AlertDialog? = null


    protected fun showInputError(textInputLayout: TextInputLayout, @StringRes errorResource: Int) {
        textInputLayout.error = getString(errorResource)
        // The error text is set at once, but focus is requested through the layout's message queue
        // 500 ms later.
        textInputLayout.postDelayed({ textInputLayout.requestFocus() }, 500)
    }


    protected fun clearInputError(textInputLayout: TextInputLayout) {
        textInputLayout.error = null
    }

    // The same two helpers in the form some screens call them, on the layout itself.
    @JvmName("showInputErrorOn")
    protected fun TextInputLayout.showInputError(@StringRes errorResource: Int) = showInputError(this, errorResource)

    // Both @JvmName annotations are required because each extension compiles to a JVM method with
    // the same name and parameters (TextInputLayout, Int) as the member it forwards to.
    @JvmName("clearInputErrorOn")
    protected fun TextInputLayout.clearInputError() = clearInputError(this)

    // Not cancelable, so back presses and outside touches do not close it; only the OK button
    // does.
    fun showAlertMessage(message: String?) {
        val builder = AlertDialog.Builder(requireContext())
        builder.setTitle(getString(R.string.app_name))
        builder.setMessage(message)
        builder.setCancelable(false)
        builder.setPositiveButton(android.R.string.ok) { dialog, _ -> dialog.dismiss() }
        builder.show()
    }

    fun showAlertMessageConfirm(
        message: String,
        positiveButton: String,
        negativeButton: String,
        callBack: ActionCallback
    ) {
        val builder = AlertDialog.Builder(requireContext())
        builder.setTitle(getString(R.string.app_name))
        builder.setMessage(message)
        builder.setCancelable(false)
        // Each button dismisses first and then reports its action string; since the dialog is not
        // cancelable, back presses and outside touches produce no callback.
        builder.setPositiveButton(positiveButton) { dialog, _ ->
            dialog.dismiss()
            callBack.onActionPerformed("ACTION_POSITIVE")
        }
        builder.setNegativeButton(negativeButton) { dialog, _ ->
            dialog.dismiss()
            callBack.onActionPerformed("ACTION_NEGATIVE")
        }
        builder.show()
    }

    @SuppressLint("InflateParams")
    protected fun showAlertInputDialog(
        title: String = getString(R.string.app_name),
        hint: String?,
        message: String?,
        editable: Boolean,
        positiveButton: String = getString(R.string.common_ok),
        negativeButton: String? = null,
        callBack: ActionCallback? = null
    ) {
        val builder = AlertDialog.Builder(requireContext())
        val layout = layoutInflater.inflate(R.layout.layout_dialog_input, null)
        builder.setView(layout)
        builder.setCancelable(false)
        layout.dialogTitle.text = title
        // With editable false, the field can't take focus or show a cursor, so the message is
        // display-only.
        layout.dialogContent.isFocusable = editable
        layout.dialogContent.isClickable = editable
        layout.dialogContent.isCursorVisible = editable
        layout.dialogContentWrapper.hint = hint
        layout.dialogContent.setText(message)
        builder.setPositiveButton(positiveButton) { dialog, _ ->
            dialog.dismiss()
            // The field is read when the button is pressed, so any text typed into the dialog is
            // what the callback receives.
            callBack?.onActionPerformed(
                "ACTION_POSITIVE",
                layout.dialogContent.nullOrValue()
            )
        }
        // Without a label no negative button is added, leaving a non-cancelable dialog that only
        // the positive button closes.
        negativeButton?.let {
            builder.setNegativeButton(it) { dialog, _ ->
                dialog.dismiss()
                callBack?.onActionPerformed(
                    "ACTION_NEGATIVE",
                    layout.dialogContent.nullOrValue()
                )
            }
        }
        builder.show()
    }

    protected fun showLoading() {
        // Skipping when already showing avoids a second show call on the same dialog.
        if (!isLoading()) {
            if (loadingDialog == null) {
                // Built once with ProgressLoadingTheme and the loading layout; later calls reuse
                // this instance.
                val builder = AlertDialog.Builder(requireContext(), R.style.ProgressLoadingTheme)
                builder.setView(R.layout.layout_loading)
                builder.setCancelable(false)
                loadingDialog = builder.create()
            }
            loadingDialog?.show()
        }
    }


    fun hideLoading() {
        if (loadingDialog != null) {
            // Dismissing keeps the instance, so the next showLoading shows the same dialog again.
            if (loadingDialog!!.isShowing) {
                loadingDialog!!.dismiss()
            }
        }
    }

    protected fun isLoading(): Boolean {
        if (loadingDialog != null) {
            return loadingDialog!!.isShowing
        }
        return false
    }

    fun hideKeyboard(activity: Activity) {
        val imm: InputMethodManager =
            activity.getSystemService(Activity.INPUT_METHOD_SERVICE) as InputMethodManager
        // When nothing has focus, a new View is used so a non-null View is always passed on.
        val view: View = activity.currentFocus ?: View(activity)
        imm.hideSoftInputFromWindow(view.windowToken, 0)
    }

    fun hideKeyboardSearch(view: View) {
        val imm = activity?.getSystemService(Activity.INPUT_METHOD_SERVICE) as InputMethodManager
        imm.hideSoftInputFromWindow(view.windowToken, 0)
    }

    fun getExtraData(key: String): Any? {
        // Returns null when there is no arguments bundle or the key is absent.
        return arguments?.get(key)
    }

    fun startLookUp() {
        // The whole method does nothing when the layout has no notifier; otherwise it hides the
        // status row and shows the notifier and, if present, the progress bar.
        requireView().findViewById<FrameLayout>(R.id.layoutLookupNotifier)?.let {
            requireView().findViewById<LinearLayout>(R.id.layoutLookupStatus).visibility = View.GONE
            requireView().findViewById<FrameLayout>(R.id.layoutLookupNotifier).visibility =
                View.VISIBLE
            requireView().findViewById<ContentLoadingProgressBar>(R.id.lookUpProgress)?.let {
                requireView().findViewById<ContentLoadingProgressBar>(R.id.lookUpProgress)
                    .visibility =
                    View.VISIBLE
            }
        }
    }

    fun showLookUpMessage(message: String, retryStatus: Boolean = false) {
        requireView().findViewById<FrameLayout>(R.id.layoutLookupNotifier)?.let {
            requireView().findViewById<FrameLayout>(R.id.layoutLookupNotifier).visibility =
                View.VISIBLE
            requireView().findViewById<ContentLoadingProgressBar>(R.id.lookUpProgress).visibility =
                View.GONE
            requireView().findViewById<TezTextView>(R.id.lookupTextMessage).text = message
            // retryStatus false leaves the retry button's visibility as it already was.
            if (retryStatus) {
                requireView().findViewById<TezButton>(R.id.lookUpButton).visibility = View.VISIBLE
            }
            requireView().findViewById<LinearLayout>(R.id.layoutLookupStatus).visibility =
                View.VISIBLE
        }
    }

    fun lookUpCompleted() {
        // The panel stays visible for another 800 ms and is then hidden; nothing is scheduled if
        // the layout has no notifier.
        requireView().findViewById<FrameLayout>(R.id.layoutLookupNotifier)?.postDelayed({
            // The fragment's view may already be gone when this runs
            view?.findViewById<FrameLayout>(R.id.layoutLookupNotifier)?.visibility =
                View.GONE
        }, 800)
    }
}
