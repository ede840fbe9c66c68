/*
 * Hosts one CustomerDetailFragment with the launch extras and a toolbar titled from two extras.
 * Taps on the end button go to the fragment, and its icon is set only when the fragment reports
 * ENABLE_EDIT_OPTION.
 */
package com.lorriro.tez.screen.activity.general

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.widget.ImageView
import com.lorriro.tez.R
import com.lorriro.tez.helpers.ActionCallback
import com.lorriro.tez.screen.base.TezActivity
import com.lorriro.tez.screen.ui.general.customerdetail.CustomerDetailFragment

/**
 * Hosts a customer's, prospect's or influencer's details, titled with the name and place the
 * caller passed; the edit action shows once the fragment enables it.
 */
class CustomerDetailActivity : TezActivity(), ActionCallback {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setFragment(savedInstanceState) { CustomerDetailFragment.newInstance(intent.extras ?: Bundle()) }
        // Both title parts are null when the caller leaves those extras out.
        enableHomeUp(intent.getStringExtra("intent_extra_key_1"), intent.getStringExtra("intent_extra_key_2"))
        // The listener is attached before any icon is set. The cast throws ClassCastException if
        // another fragment fills the container.
        findViewById<ImageView>(R.id.actionEnd).setOnClickListener {
            (supportFragmentManager.findFragmentById(R.id.fragmentContainer) as CustomerDetailFragment).onActionPerformed()
        }
    }

    override fun onActionPerformed(action: String, extras: Any?) {
        if (action == "ENABLE_EDIT_OPTION") setEndActionButtonImageResource(R.drawable.ic_action_edit)
    }

    companion object {
        fun start(activity: Activity, extras: Bundle) {
            activity.startActivity(Intent(activity, CustomerDetailActivity::class.java).putExtras(extras))
        }
    }
}
