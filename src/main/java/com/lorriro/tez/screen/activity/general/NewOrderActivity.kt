/*
 * Runs a two-step order inside one container: a pick fragment tagged "pick" and a confirmation
 * fragment tagged "confirm". The two are swapped by hide and show, so each keeps its state. Both
 * fragments report to onActionPerformed through ActionCallback, which decides whether to advance,
 * step back, return the picked products or finish. The confirmation is created only on the first
 * forward step; later forward steps update its product list in place. The customer-info icon's
 * background shows which step is current.
 */
package com.lorriro.tez.screen.activity.general

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.widget.ImageView
import androidx.fragment.app.Fragment
import com.lorriro.tez.R
import com.lorriro.tez.helpers.ActionCallback
import com.lorriro.tez.model.ProductCategoryData
import com.lorriro.tez.model.ProductListItem
import com.lorriro.tez.screen.activity.dma.showDMAFormAfter
import com.lorriro.tez.screen.base.TezActivity
import com.lorriro.tez.screen.ui.general.neworder.NewOrderFragment
import com.lorriro.tez.screen.ui.general.productconfirmation.ProductConfirmationFragment
import com.lorriro.tez.screen.ui.isd.productconfirmation.ISDProductConfirmationFragment
import com.lorriro.tez.util.Util

/**
 * Picks products for a customer ([NewOrderFragment]) and then confirms them
 * ([ProductConfirmationFragment]); `action_source` in the extras names the flow. The confirmation
 * either places the order, which closes this screen, or, for a pick action, hands the products
 * back as the result, or, for the DMA conversions, goes on to their form.
 */
class NewOrderActivity : TezActivity(), ActionCallback {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The layout must provide fragmentContainer and iconCustomerInfo, since the steps and the
        // step icon are found by those ids.
        setContentView(R.layout.activity_order_steps)
        // After recreation the fragment manager restores both tagged fragments, so the pick step
        // is added only on a fresh start.
        if (savedInstanceState == null) {
            supportFragmentManager.beginTransaction()
                .add(R.id.fragmentContainer, NewOrderFragment.newInstance(intent.extras ?: Bundle()), PICK).commitNow()
        }
        enableHomeUp(intent.getStringExtra("intent_extra_key_1"), intent.getStringExtra("intent_extra_key_2"))
    }

    /**
     * Looked up by tag on every read, so it is null until the first forward step.
     */
    private val confirmation get() = supportFragmentManager.findFragmentByTag(CONFIRM)

    /**
     * The products picked move on to the confirmation; going back returns to the pick; the
     * confirmation's own callback is the placed order (no payload) or the picked products.
     */
    @Suppress("UNCHECKED_CAST")
    override fun onActionPerformed(action: String, extras: Any?) {
        // Read once per call so that every branch below tests the same fragment.
        val confirmation = confirmation
        when {
            // Stepping back from the confirmation returns the icon to its dashed outline and shows
            // the pick step again.
            action == "ACTION_GO_BACKWARD" -> {
                findViewById<ImageView>(R.id.iconCustomerInfo).setBackgroundResource(R.drawable.shape_round_dashed_line_filled)
                showStep(supportFragmentManager.findFragmentByTag(PICK)!!, confirmation)
            }
            // While the pick step is showing, any other action counts as a forward step, and
            // extras must be the picked ProductCategoryData list.
            confirmation == null || confirmation.isHidden -> confirm(action, extras as List<ProductCategoryData>)
            // From the confirmation, a list payload first goes to showDMAFormAfter with the launch
            // extras. If that returns true, the DMA flow has taken over and nothing more happens
            // here.
            extras is List<*> && showDMAFormAfter(action, intent.extras, extras) -> Unit
            extras is List<*> -> {
                // The result is nested: a bundle under "intent_extra_data" holds the list under
                // the same key. For example, 3 products read back as
                // getBundleExtra("intent_extra_data").getParcelableArrayList("intent_extra_data")
                // with size 3.
                val products = Bundle().apply { putParcelableArrayList("intent_extra_data", ArrayList(extras as List<ProductListItem>)) }
                setResult(Activity.RESULT_OK, Intent().putExtra("intent_extra_data", products))
                finish()
            }
            else -> finish()
        }
    }

    private fun confirm(action: String, products: List<ProductCategoryData>) {
        // A round amber background marks the confirmation as the current step.
        findViewById<ImageView>(R.id.iconCustomerInfo).setBackgroundResource(R.drawable.bg_round)
        Util.setBackgroundTint(this, findViewById(R.id.iconCustomerInfo), R.color.colorAmber400)
        val confirmation = confirmation
        // First forward step. The confirmation is built from a copy of the launch extras plus the
        // picked categories, so the intent's own bundle stays unchanged.
        if (confirmation == null) {
            val extra = Bundle(intent.extras ?: Bundle()).apply { putParcelableArrayList("intent_extra_data", ArrayList(products)) }
            // The ISD's stock pick is confirmed with the showroom, warehouse and replacement counts.
            val step = if (action == "ACTION_PICK_ISD_PRODUCTS") ISDProductConfirmationFragment.newInstance(action, extra)
                else ProductConfirmationFragment.newInstance(action, extra)
            // The pick step is hidden, not removed, so its selections survive going back.
            // commitNow makes the CONFIRM tag findable at once.
            supportFragmentManager.beginTransaction().hide(supportFragmentManager.findFragmentByTag(PICK)!!)
                .add(R.id.fragmentContainer, step, CONFIRM).commitNow()
        } else {
            (confirmation as? ProductConfirmationFragment)?.updateProductSelection(products)
            (confirmation as? ISDProductConfirmationFragment)?.updateProductSelection(products)
            // On a later forward step the existing confirmation gets the new product list and is
            // shown over the pick step.
            showStep(confirmation, supportFragmentManager.findFragmentByTag(PICK))
        }
    }

    /**
     * Shows one step and hides the other in a single synchronous transaction. A null hidden
     * fragment is left out.
     */
    private fun showStep(shown: Fragment, hidden: Fragment?) {
        supportFragmentManager.beginTransaction().show(shown).apply { hidden?.let { hide(it) } }.commitNow()
    }

    /**
     * Back on the confirmation steps back to the pick. Only from the pick step does back close the
     * screen.
     */
    override fun onBackPressed() {
        val confirmation = confirmation
        if (confirmation != null && !confirmation.isHidden) onActionPerformed("ACTION_GO_BACKWARD")
        else super.onBackPressed()
    }

    companion object {
        /**
         * These tags are how both steps are found again, including after recreation.
         */
        private const val PICK = "pick"
        private const val CONFIRM = "confirm"

        fun start(activity: Activity, extras: Bundle?) {
            // A null extras adds no keys, and no result is expected, so a placed order simply
            // closes the screen.
            activity.startActivity(Intent(activity, NewOrderActivity::class.java).putExtras(extras ?: Bundle()))
        }

        fun startActivityForResult(fragment: Fragment, activity: Activity, extras: Bundle) {
            // Request code 100 goes to the calling fragment, which gets the picked products when
            // the flow ends with a pick.
            fragment.startActivityForResult(Intent(activity, NewOrderActivity::class.java).putExtras(extras), 100)
        }
    }
}
