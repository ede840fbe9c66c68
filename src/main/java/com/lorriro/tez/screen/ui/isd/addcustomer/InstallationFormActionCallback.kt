/*
 * Handles the answer to the installation prompt on ISDAddCustomerFragment. A positive action opens
 * ProductInstallationRequestActivity for a result with the fragment's extraInstallationDetail. Any
 * other action asks the user to confirm submission and finishes the activity with a success toast
 * only if they confirm.
 */
package com.lorriro.tez.screen.ui.isd.addcustomer

import com.lorriro.tez.R
import com.lorriro.tez.helpers.ActionCallback
import com.lorriro.tez.screen.activity.isd.ProductInstallationRequestActivity
import com.lorriro.tez.util.toast

class InstallationFormActionCallback(val fragment: ISDAddCustomerFragment):ActionCallback {
    override fun onActionPerformed(action: String, item: Any?) {
        // Cleared first so the fragment treats the prompt as closed whatever the answer is.
        fragment.isInstallationShowing=false
        if (action=="ACTION_POSITIVE") {
            ProductInstallationRequestActivity.startActivityForResult(
                fragment.activity!!,
                fragment, fragment.extraInstallationDetail)
        }else{
            val positiveBtnText = fragment.getString(R.string.action_submit)
            val negativeBtnText = fragment.getString(R.string.action_cancel)
            fragment.showAlertMessageConfirm(
                "Please click submit to close the Sale",
                positiveBtnText, negativeBtnText,
                object : ActionCallback {
                    override fun onActionPerformed(action: String, item: Any?) {
                        // Dismissing this second dialog leaves the fragment open and does nothing
                        // further.
                        if (action == "ACTION_POSITIVE") {
                            fragment.activity!!.supportFinishAfterTransition()
                            fragment.activity!!.toast("Customer profile submitted successfully.")

                        }
                    }
                }
            )
        }
    }
}
