/*
 * Each step's callback names itself, and onActionPerformed builds the next fragment, stacks it
 * over the current one with showStep, then feeds it the payload. Only the product list given to
 * billing is kept, in mProducts, because the final callback carries just the billing bundle.
 * "ACTION_GO_BACKWARD" pops one back stack entry, which reveals the hidden previous step.
 */
package com.lorriro.tez.screen.activity.isd

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.os.Parcelable
import androidx.fragment.app.Fragment
import com.lorriro.tez.R
import com.lorriro.tez.helpers.ActionCallback
import com.lorriro.tez.model.ProductCategoryData
import com.lorriro.tez.model.ProductListItem
import com.lorriro.tez.screen.base.TezActivity
import com.lorriro.tez.screen.ui.general.productdatacollection.ProductDataCollectionFragment
import com.lorriro.tez.screen.ui.general.prospectbilling.ProspectBillingFragment
import com.lorriro.tez.screen.ui.general.prospectneworder.ProspectNewOrderFragment
import com.lorriro.tez.screen.ui.isd.productconfirmation.ISDProductConfirmationFragment

/**
 * Sells to an ISD prospect in four steps: products (those of interest preselected; the sale may
 * also rest on scanned products alone), their confirmation, products added by scanning their
 * codes, then the invoice. The result bundle "intent_extra_data" holds "billingDetails",
 * "products" and "prospect_id". Each step is added over the previous one, which keeps its state
 * for the way back.
 */
class ProspectProductDataActivity : TezActivity(), ActionCallback {

    /**
     * Holds the products handed to billing until the billing details arrive, so the result can
     * carry both. It stays empty until then.
     */
    private var mProducts: ArrayList<ProductListItem> = arrayListOf()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_order_steps)
        // The first step is added only on a fresh start, and it goes on no back stack entry
        // because nothing was showing before it.
        if (savedInstanceState == null) {
            // Preselected products come from "product_list", and the trailing true is passed to
            // the fragment as given.
            showStep(ProspectNewOrderFragment.newInstance("ACTION_PROSPECT_NEW_ORDER", intent.getParcelableArrayListExtra("product_list"), true))
        }
        enableHomeUp(intent.getStringExtra("intent_extra_key_1"), intent.getStringExtra("intent_extra_key_2"))
    }

    private fun showStep(fragment: Fragment) {
        // The fragment now in the container is the one that gets hidden; on the first call there
        // is none.
        val current = supportFragmentManager.findFragmentById(R.id.fragmentContainer)
        supportFragmentManager.beginTransaction().apply {
            // Only a transaction that hides a step joins the back stack. Popping it therefore
            // removes the new step and shows the hidden one again.
            if (current != null) hide(current).addToBackStack(null)
        }.add(R.id.fragmentContainer, fragment).commit()
        // Running the commit now makes sure the new fragment is added before onActionPerformed
        // calls updateProductSelection on it.
        supportFragmentManager.executePendingTransactions()
    }

    @Suppress("UNCHECKED_CAST")
    override fun onActionPerformed(action: String, extras: Any?) {
        when (action) {
            "ACTION_PROSPECT_NEW_ORDER" -> ISDProductConfirmationFragment.newInstance("ACTION_PROSPECT_PRODUCT_CONFIRM").let {
                showStep(it)
                it.updateProductSelection(extras as List<ProductCategoryData>)
            }
            "ACTION_PROSPECT_PRODUCT_CONFIRM" -> ProductDataCollectionFragment.newInstance(action).let {
                showStep(it)
                it.updateProductSelection(extras as List<ProductListItem>)
            }
            "ACTION_PROSPECT_BILLING" -> {
                // When the scan step is done, the final list is copied, so later changes to the
                // fragment's list do not reach the result.
                mProducts = ArrayList(extras as List<ProductListItem>)
                showStep(ProspectBillingFragment.newInstance())
            }
            "ACTION_PROSPECT_BILLING_DETAILS" -> {
                // Example: billing bundle B, three products and prospect id "P" give
                // getBundle("billingDetails") == B, three parcelables under "products" and "P"
                // under "prospect_id".
                val result = Bundle().apply {
                    putBundle("billingDetails", extras as Bundle)
                    putParcelableArrayList("products", ArrayList<Parcelable>(mProducts))
                    // The prospect id is read from the launch extras, not from any step, and is
                    // null if the caller set none.
                    putString("prospect_id", intent.getStringExtra("prospect_id"))
                }
                setResult(Activity.RESULT_OK, Intent().putExtra("intent_extra_data", result))
                finish()
            }
            "ACTION_GO_BACKWARD" -> supportFragmentManager.popBackStack()
        }
    }

    companion object {
        /**
         * Request code 100: the prospect is then converted into a customer with the result.
         */
        fun startActivityForResult(fragment: Fragment, activity: Activity, extras: Bundle) {
            // Request code 100 goes to the calling fragment, which receives the result bundle
            // assembled above.
            fragment.startActivityForResult(Intent(activity, ProspectProductDataActivity::class.java).putExtras(extras), 100)
        }
    }
}
