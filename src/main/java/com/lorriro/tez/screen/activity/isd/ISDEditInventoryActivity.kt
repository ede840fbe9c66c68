/*
 * Hosts the stock editor in edit mode for the caller's products and turns its callback into an
 * activity result. onCreate adds the fragment once. When the fragment later calls
 * onActionPerformed, the edited list is packed if the action is the edit mode, and then the screen
 * closes.
 */
package com.lorriro.tez.screen.activity.isd

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import androidx.fragment.app.Fragment
import com.lorriro.tez.R
import com.lorriro.tez.helpers.ActionCallback
import com.lorriro.tez.model.ProductListItem
import com.lorriro.tez.screen.base.TezActivity
import com.lorriro.tez.screen.ui.isd.productconfirmation.ISDProductEditFragment

/**
 * Edits the store's stock quantities ([ISDProductEditFragment]) and hands the edited products back
 * as the result, in the shape the inventory screen reads after a product pick.
 */
class ISDEditInventoryActivity : TezActivity(), ActionCallback {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_order_steps)
        // Added only on a fresh start; the fragment manager restores it after recreation.
        if (savedInstanceState == null) {
            supportFragmentManager.beginTransaction().replace(R.id.fragmentContainer,
                ISDProductEditFragment.newInstance("ACTION_ORDER_PRODUCT_EDIT_MODE", intent.extras)).commitNow()
        }
        // Both titles come from the top-level extras and may be null.
        enableHomeUp(intent.getStringExtra("intent_extra_key_1"), intent.getStringExtra("intent_extra_key_2"))
    }

    @Suppress("UNCHECKED_CAST")
    override fun onActionPerformed(action: String, extras: Any?) {
        // Any other action closes without a result, so the caller sees RESULT_CANCELED.
        if (action == "ACTION_ORDER_PRODUCT_EDIT_MODE") {
            // The result uses the same nesting as NewOrderActivity's pick: a bundle under
            // "intent_extra_data" holding the list under that key. For example, 2 edited items
            // read back as a list of size 2.
            val products = Bundle().apply { putParcelableArrayList("intent_extra_data", ArrayList(extras as List<ProductListItem>)) }
            setResult(Activity.RESULT_OK, Intent().putExtra("intent_extra_data", products))
        }
        // Runs after every callback, whether or not a result was set.
        finish()
    }

    companion object {
        fun startActivityForResult(fragment: Fragment, activity: Activity, extras: Bundle) {
            // Request code 100 goes to the calling fragment.
            fragment.startActivityForResult(Intent(activity, ISDEditInventoryActivity::class.java).putExtras(extras), 100)
        }
    }
}
