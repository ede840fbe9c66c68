/*
 * Hosts one AddSubDealerFragment and gives the toolbar end button its location icon from the
 * start. Taps on the button go to the fragment. ActionCallback calls from the form either set the
 * icon again or hide the button. Callers may start it plainly or for a result.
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
import com.lorriro.tez.screen.ui.general.addsubdealer.AddSubDealerFragment

/**
 * Hosts the sub-dealer form for a new sub-dealer (action "action_edit") or an edit
 * ("action_update"). Its toolbar action, shown on the customer page, fills the address from the
 * current place.
 */
class AddSubDealerActivity : TezActivity(), ActionCallback {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The form gets the launch extras, or an empty Bundle when none came.
        setFragment(savedInstanceState) { AddSubDealerFragment.newInstance(intent.extras ?: Bundle()) }
        enableHomeUp(R.string.title_sub_dealer)
        setEndActionButtonImageResource(R.drawable.ic_action_location)
        // The cast fails with ClassCastException if another fragment sits in the container.
        findViewById<ImageView>(R.id.actionEnd).setOnClickListener {
            (supportFragmentManager.findFragmentById(R.id.fragmentContainer) as AddSubDealerFragment).onActionPerformed()
        }
    }

    /**
     * Unlike the influencer and prospect hosts, hiding affects only the ImageView, not
     * actionEndLayout.
     */
    override fun onActionPerformed(action: String, extras: Any?) {
        when (action) {
            "ACTION_SHOW_FETCH_GEO_LOCATION" -> setEndActionButtonImageResource(R.drawable.ic_action_location)
            "ACTION_HIDE_FETCH_GEO_LOCATION" -> findViewById<ImageView>(R.id.actionEnd).visibility = View.GONE
        }
    }

    companion object {
        fun start(activity: Activity, extras: Bundle) {
            activity.startActivity(Intent(activity, AddSubDealerActivity::class.java).putExtras(extras))
        }

        /** The caller's fragment gets RESULT_OK with request code 100 once the sub-dealer is saved. */
        fun startActivityResult(fragment: Fragment, activity: Activity, extras: Bundle) {
            // The fragment passed in receives the result in its own onActivityResult.
            fragment.startActivityForResult(Intent(activity, AddSubDealerActivity::class.java).putExtras(extras), 100)
        }
    }
}
