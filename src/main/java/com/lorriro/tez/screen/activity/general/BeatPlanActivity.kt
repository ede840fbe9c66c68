/*
 * Opens one beat plan by its integer id and wires the toolbar to it. The fragment reports its
 * state through ActionCallback, and showBeatPlanActions turns that state into the list and edit
 * buttons and routes their taps back to the fragment.
 */
package com.lorriro.tez.screen.activity.general

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.ImageView
import androidx.fragment.app.Fragment
import com.lorriro.tez.R
import com.lorriro.tez.helpers.ActionCallback
import com.lorriro.tez.screen.base.TezActivity
import com.lorriro.tez.screen.ui.general.beatplan.BeatPlanFragment

/**
 * Shows a beat plan picked from the plan list.
 */
class BeatPlanActivity : TezActivity(), ActionCallback {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // A missing id arrives as 0.
        setFragment(savedInstanceState) { BeatPlanFragment.newInstance(intent.getIntExtra("intent_extra_data", 0)) }
        // The subtitle joins two extras with a dash, and a missing one shows as "null".
        enableHomeUp(getString(R.string.menu_beat_plan), "${intent.getStringExtra("intent_extra_key_1")} - ${intent.getStringExtra("intent_extra_key_2")}")
    }

    override fun onActionPerformed(action: String, extras: Any?) {
        // The unchecked cast expects a Pair; any other extras throw ClassCastException.
        if (action == "ACTION_NOTIFY_BEAT_PLAN") showBeatPlanActions(extras as Pair<*, *>)
    }

    companion object {
        /**
         * Opened for a result (request code 100), so the plan list reloads on return.
         */
        fun start(fragment: Fragment, activity: Activity, extras: Bundle) {
            fragment.startActivityForResult(Intent(activity, BeatPlanActivity::class.java).putExtras(extras), 100)
        }
    }
}

/**
 * Shows the toolbar actions of the shown BeatPlanFragment from its ACTION_NOTIFY_BEAT_PLAN
 * state (rejected days, has areas): the day list when the plan has areas, the edit action when
 * some days were rejected.
 */
fun TezActivity.showBeatPlanActions(state: Pair<*, *>) {
    // Does nothing unless the container holds a BeatPlanFragment.
    val fragment = supportFragmentManager.findFragmentById(R.id.fragmentContainer) as? BeatPlanFragment ?: return
    findViewById<View>(R.id.actionEndLayout).visibility = View.VISIBLE
    findViewById<ImageView>(R.id.actionStart).apply {
        setImageResource(R.drawable.ic_action_list)
        // Only a true second value shows the list action; null or false hides it.
        visibility = if (state.second == true) View.VISIBLE else View.GONE
        setOnClickListener { fragment.onActionStartPerformed() }
    }
    findViewById<ImageView>(R.id.actionEnd).apply {
        setImageResource(R.drawable.ic_action_edit)
        // The first value must be an Int: 2 rejected days show the edit action, and 0 hides it.
        visibility = if (state.first as Int > 0) View.VISIBLE else View.GONE
        setOnClickListener { fragment.onActionEndPerformed() }
    }
}
