/*
 * Swaps a DMA form into the host's container once products are confirmed, choosing the form from
 * the action string. The Boolean result lets the caller fall back to its own next step when it
 * gets false.
 */
package com.lorriro.tez.screen.activity.dma

import android.os.Bundle
import android.widget.ImageView
import androidx.fragment.app.FragmentActivity
import com.lorriro.tez.R
import com.lorriro.tez.model.ProductListItem
import com.lorriro.tez.screen.ui.dma.addcustomer.DMAConvertToCustomerFragment
import com.lorriro.tez.screen.ui.dma.addopportunity.DMAConvertToOpportunityFragment
import com.lorriro.tez.util.Util

/**
 * Shows the DMA form that follows the product confirmation of `action` in place of the order
 * steps: the opportunity form when a prospect converts or an opportunity is viewed, the customer
 * form when an opportunity converts or a customer is viewed. The form gets the host's extras
 * with the confirmed products. Returns false, showing nothing, for the other actions.
 */
fun FragmentActivity.showDMAFormAfter(action: String, extras: Bundle?, products: List<*>): Boolean {
    // Copying the extras leaves the caller's Bundle unchanged, while the form still gets
    // everything in it plus the product list.
    val bundle = Bundle(extras ?: Bundle()).apply {
        // Items that are not ProductListItem are dropped, so a list of three with one other item
        // passes two.
        putParcelableArrayList("intent_extra_data", ArrayList(products.filterIsInstance<ProductListItem>()))
    }
    val form = when (action) {
        "ACTION_DMA_PROSPECT_TO_OPPORTUNITY_CONVERT", "ACTION_DMA_OPPORTUNITY_VIEW" -> DMAConvertToOpportunityFragment.newInstance(bundle)
        "ACTION_OPPORTUNITY_TO_CUSTOMER_CONVERT", "ACTION_DMA_CUSTOMER_VIEW" -> DMAConvertToCustomerFragment.newInstance(bundle)
        else -> return false
    }
    findViewById<ImageView>(R.id.iconOtherInfo)?.let {
        it.setBackgroundResource(R.drawable.bg_round)
        Util.setBackgroundTint(this, it, R.color.colorAmber400)
    }
    // commitNow swaps the fragment at once, so it is in place before true is returned.
    supportFragmentManager.beginTransaction().replace(R.id.fragmentContainer, form).commitNow()
    return true
}
