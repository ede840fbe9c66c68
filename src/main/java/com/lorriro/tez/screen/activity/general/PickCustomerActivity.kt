/*
 * Opens the customer search fragment with one action string, which start() stores and onCreate
 * hands on.
 */
package com.lorriro.tez.screen.activity.general

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import com.lorriro.tez.R
import com.lorriro.tez.screen.base.TezActivity
import com.lorriro.tez.screen.ui.general.pickcustomer.PickCustomerFragment

/**
 * Finds a dealer, sub-dealer, prospect or influencer ([PickCustomerFragment]); the action says
 * where a pick leads.
 */
class PickCustomerActivity : TezActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // A missing action reaches the fragment as null.
        setFragment(savedInstanceState) { PickCustomerFragment.newInstance(intent.getStringExtra(ACTION)) }
        enableHomeUp(R.string.title_pick_customer)
    }

    companion object {
        /**
         * The key is private, so the action can only arrive through start().
         */
        private const val ACTION = "action"

        fun start(action: String, activity: Activity) {
            // The argument order is action first, then activity, unlike the other starters in this
            // package.
            activity.startActivity(Intent(activity, PickCustomerActivity::class.java).putExtra(ACTION, action))
        }
    }
}
