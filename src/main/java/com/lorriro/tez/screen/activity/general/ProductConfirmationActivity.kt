/*
 * Shows the confirmation step on its own, for products picked elsewhere. start() wraps the action
 * and the caller's bundle under two private keys, and onCreate passes both to the fragment. The
 * fragment reports back through ActionCallback, where a list payload may continue to the DMA form
 * before the screen closes.
 */
package com.lorriro.tez.screen.activity.general

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import com.lorriro.tez.R
import com.lorriro.tez.helpers.ActionCallback
import com.lorriro.tez.screen.activity.dma.showDMAFormAfter
import com.lorriro.tez.screen.base.TezActivity
import com.lorriro.tez.screen.ui.general.productconfirmation.ProductConfirmationFragment

/**
 * Shows products already chosen ([ProductConfirmationFragment]) for the action it is started
 * with; the extras hold the products and the customer.
 */
class ProductConfirmationActivity : TezActivity(), ActionCallback {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_order_steps)
        // Added only on a fresh start; after recreation the fragment manager restores the existing
        // fragment.
        if (savedInstanceState == null) {
            supportFragmentManager.beginTransaction().replace(R.id.fragmentContainer,
                ProductConfirmationFragment.newInstance(intent.getStringExtra(ACTION), intent.getBundleExtra(EXTRAS))).commitNow()
        }
        // The title strings sit in the nested bundle, not in the intent's top-level extras. A
        // missing bundle gives two null titles.
        val extras = intent.getBundleExtra(EXTRAS)
        enableHomeUp(extras?.getString("intent_extra_key_1"), extras?.getString("intent_extra_key_2"))
    }

    /** Going back, or the confirmation done, closes the screen; a DMA view goes on to its form. */
    override fun onActionPerformed(action: String, extras: Any?) {
        // The screen closes in every case except when the payload is a list and showDMAFormAfter
        // reports that it has continued the flow.
        if (extras !is List<*> || !showDMAFormAfter(action, intent.getBundleExtra(EXTRAS), extras)) finish()
    }

    companion object {
        private const val ACTION = "action"
        private const val EXTRAS = "extras"

        fun start(activity: Activity, action: String, extras: Bundle) {
            // The caller's bundle is nested as one extra rather than merged, so its keys cannot
            // clash with ACTION.
            activity.startActivity(Intent(activity, ProductConfirmationActivity::class.java)
                .putExtra(ACTION, action).putExtra(EXTRAS, extras))
        }
    }
}
