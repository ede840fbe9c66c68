/*
 * Chooses one of two fragments by the "action" extra. "action_invoices" shows the customer's
 * invoices in customer view mode with a document button on the toolbar; any other action shows the
 * customer form. Whichever fragment is chosen gets the same extras bundle, and the calling
 * fragment gets the result under request code 100.
 */
package com.lorriro.tez.screen.activity.isd

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.widget.ImageView
import androidx.fragment.app.Fragment
import com.lorriro.tez.R
import com.lorriro.tez.screen.base.TezActivity
import com.lorriro.tez.screen.ui.isd.addcustomer.ISDAddCustomerFragment
import com.lorriro.tez.screen.ui.isd.productconfirmation.ISDCustomerProductConfirmationFragment

/**
 * Hosts the ISD customer form (a walk-in sale with "action_edit", a customer with "action_view"),
 * or with "action_invoices" the customer's previous invoices, whose toolbar action opens the
 * installation service requests.
 */
class ISDAddCustomerActivity : TezActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // A missing bundle becomes an empty one, so the action reads as null and the form branch
        // runs.
        val extras = intent.extras ?: Bundle()
        if (extras.getString("action") == "action_invoices") {
            setFragment(savedInstanceState) {
                // The view-mode action is fixed here; the caller's action only selects this
                // branch.
                ISDCustomerProductConfirmationFragment.newInstance("ACTION_ORDER_PRODUCT_VIEW_MODE_CUS", extras)
            }
            // The title pairs the customer name from key_1 with the invoices string.
            enableHomeUp(extras.getString("intent_extra_key_1"), getString(R.string.title_isd_invoices))
            setEndActionButtonImageResource(R.drawable.ic_document)
            // Each click looks up the container's fragment again, so after recreation the restored
            // instance is the one called.
            findViewById<ImageView>(R.id.actionEnd).setOnClickListener {
                (supportFragmentManager.findFragmentById(R.id.fragmentContainer) as ISDCustomerProductConfirmationFragment)
                    .onActionPerformed(true)
            }
        } else {
            setFragment(savedInstanceState) { ISDAddCustomerFragment.newInstance(extras) }
            // The form always gets the same fixed title, whichever action opened it.
            enableHomeUp(R.string.title_isd_customer)
        }
    }

    companion object {
        /**
         * Request code 100: the customer list reloads on RESULT_OK.
         */
        fun startActivityForResult(fragment: Fragment, activity: Activity, extras: Bundle) {
            fragment.startActivityForResult(Intent(activity, ISDAddCustomerActivity::class.java).putExtras(extras), 100)
        }
    }
}
