/*
 * Hosts the installation request fragment for a sale's products. It forwards the caller's extras
 * and takes the toolbar title from one of them.
 */
package com.lorriro.tez.screen.activity.isd

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import androidx.fragment.app.Fragment
import com.lorriro.tez.screen.base.TezActivity
import com.lorriro.tez.screen.ui.general.selectedproductcollection.SelectedProductCollectionFragment

/**
 * Hosts the installation request for the products of a sale, titled with the customer's name.
 */
class ProductInstallationRequestActivity : TezActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // intent.extras goes over unchanged and is null when the screen was started without
        // extras.
        setFragment(savedInstanceState) { SelectedProductCollectionFragment.newInstance(intent.extras) }
        // Only key_1 is read here, so a missing name gives a null title.
        enableHomeUp(intent.getStringExtra("intent_extra_key_1"))
    }

    companion object {
        /**
         * Request code 102: the prospect list then fetches again at its current page.
         */
        fun startActivityForResult(activity: Activity, fragment: Fragment, extras: Bundle) {
            // The parameter order is activity then fragment, the reverse of the other ISD
            // starters. The fragment receives request code 102.
            fragment.startActivityForResult(Intent(activity, ProductInstallationRequestActivity::class.java).putExtras(extras), 102)
        }
    }
}
