/*
 * Shows the customers active on one date. start() stores the date string under a private key, and
 * onCreate gives it to both the fragment and the title.
 */
package com.lorriro.tez.screen.activity.general

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import com.lorriro.tez.screen.base.TezActivity
import com.lorriro.tez.screen.ui.general.ordermeetinglist.OrderMeetingListFragment

/**
 * The customers with orders or meetings on one date ("MMM dd , yyyy"), which is the title.
 */
class OrderMeetingListActivity : TezActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The same extra is read twice, so the list and the title always match. Both get null if
        // the extra is missing.
        setFragment(savedInstanceState) { OrderMeetingListFragment.newInstance(intent.getStringExtra(DATE)) }
        enableHomeUp(intent.getStringExtra(DATE))
    }

    companion object {
        /**
         * The key is private, so start() is the only way to supply the date.
         */
        private const val DATE = "date"

        fun start(activity: Activity, date: String) {
            activity.startActivity(Intent(activity, OrderMeetingListActivity::class.java).putExtra(DATE, date))
        }
    }
}
