/*
 * Hosts the ISD prospect form with all of the caller's extras and picks the toolbar by the
 * "action" extra. The calling fragment gets the result under request code 101.
 */
package com.lorriro.tez.screen.activity.isd

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import androidx.fragment.app.Fragment
import com.lorriro.tez.R
import com.lorriro.tez.screen.base.TezActivity
import com.lorriro.tez.screen.ui.isd.addprospect.ISDAddProspectFragment

/**
 * Hosts the ISD prospect form: a new walk-in lead with "action_edit", an existing one with
 * "action_view" (titled with its name and place).
 */
class ISDAddProspectActivity : TezActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Missing extras are replaced by an empty bundle, so the fragment never receives null.
        setFragment(savedInstanceState) { ISDAddProspectFragment.newInstance(intent.extras ?: Bundle()) }
        // Only "action_view" takes its titles from the extras. Any other value, or none, gets the
        // fixed add-prospect title.
        if (intent.getStringExtra("action") == "action_view") {
            enableHomeUp(intent.getStringExtra("intent_extra_key_1"), intent.getStringExtra("intent_extra_key_2"))
        } else {
            enableHomeUp(R.string.title_isd_add_prospect)
        }
    }

    companion object {
        /**
         * Request code 101: the prospect list reloads from its first page on RESULT_OK.
         */
        fun startActivityForResult(fragment: Fragment, activity: Activity, extras: Bundle) {
            // 101 differs from the 100 and 102 used by the prospect sale and installation request
            // starters, so a fragment that starts more than one of them can tell the results
            // apart.
            fragment.startActivityForResult(Intent(activity, ISDAddProspectActivity::class.java).putExtras(extras), 101)
        }
    }
}
