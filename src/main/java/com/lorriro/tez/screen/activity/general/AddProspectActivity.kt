/*
 * Hosts one AddProspectFragment and forwards toolbar end-button taps to it. In the other
 * direction, ActionCallback calls set the location icon or hide the button's layout. Callers may
 * start it plainly or for a result from a fragment.
 */
package com.lorriro.tez.screen.activity.general

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.view.View
import androidx.fragment.app.Fragment
import com.lorriro.tez.R
import com.lorriro.tez.helpers.ActionCallback
import com.lorriro.tez.screen.base.TezActivity
import com.lorriro.tez.screen.ui.general.addprospect.AddProspectFragment

/**
 * Hosts the prospect form; the toolbar's location action, shown on the address page, fills the
 * address from the current place.
 */
class AddProspectActivity : TezActivity(), ActionCallback {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The form receives the launch extras, or an empty Bundle when none were passed.
        setFragment(savedInstanceState) { AddProspectFragment.newInstance(intent.extras ?: Bundle()) }
        enableHomeUp(R.string.title_prospect)
        // A tap throws ClassCastException if the container holds any fragment other than
        // AddProspectFragment.
        findViewById<View>(R.id.actionEnd).setOnClickListener {
            (supportFragmentManager.findFragmentById(R.id.fragmentContainer) as AddProspectFragment).onActionPerformed()
        }
    }

    /**
     * Action names other than the two geo-location ones are ignored.
     */
    override fun onActionPerformed(action: String, extras: Any?) {
        when (action) {
            "ACTION_SHOW_FETCH_GEO_LOCATION" -> setEndActionButtonImageResource(R.drawable.ic_action_location)
            "ACTION_HIDE_FETCH_GEO_LOCATION" -> findViewById<View>(R.id.actionEndLayout).visibility = View.GONE
        }
    }

    companion object {
        fun start(activity: Activity, extras: Bundle) {
            activity.startActivity(Intent(activity, AddProspectActivity::class.java).putExtras(extras))
        }

        /**
         * Opens the form for a result with request code 100; the list reloads on RESULT_OK.
         */
        fun startActivityResult(fragment: Fragment, activity: Activity, extras: Bundle) {
            // Fragment.startActivityForResult delivers the result to that fragment's
            // onActivityResult.
            fragment.startActivityForResult(Intent(activity, AddProspectActivity::class.java).putExtras(extras), 100)
        }
    }
}
