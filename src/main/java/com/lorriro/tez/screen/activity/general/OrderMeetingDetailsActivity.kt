/*
 * Hosts the detail list for one customer and date, passing the caller's extras to the fragment
 * untouched.
 */
package com.lorriro.tez.screen.activity.general

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import com.lorriro.tez.screen.base.TezActivity
import com.lorriro.tez.screen.ui.general.ordermeetingdetails.OrderMeetingDetailsFragment

/**
 * One customer's orders and meetings of one date; the extras hold the customer
 * (`intent_extra_key_1`) and the date (`intent_extra_key_2`, "MMM dd , yyyy"), which is the title.
 */
class OrderMeetingDetailsActivity : TezActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // intent.extras is passed as it is, so the fragment gets null when the screen was started
        // without extras.
        setFragment(savedInstanceState) { OrderMeetingDetailsFragment.newInstance(intent.extras) }
        // Only the date string becomes the title. The customer reaches the fragment only through
        // the forwarded extras.
        enableHomeUp(intent.getStringExtra("intent_extra_key_2"))
    }

    companion object {
        fun start(activity: Activity, extras: Bundle) {
            activity.startActivity(Intent(activity, OrderMeetingDetailsActivity::class.java).putExtras(extras))
        }
    }
}
