/*
 * Hosts one DMAAddProspectFragment and ties the toolbar's end button to it. A tap calls the
 * fragment's onActionPerformed, and show and hide actions arriving through ActionCallback toggle
 * the button. Callers start it either plainly or for a result from a fragment.
 */
package com.lorriro.tez.screen.activity.dma

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.ImageView
import androidx.fragment.app.Fragment
import com.lorriro.tez.R
import com.lorriro.tez.helpers.ActionCallback
import com.lorriro.tez.screen.base.TezActivity
import com.lorriro.tez.screen.ui.dma.addprospect.DMAAddProspectFragment

/**
 * Hosts the DMA prospect form (add with "action_edit", view and update with "action_view"). The
 * toolbar's location action fetches the current place while the form's first page is shown.
 */
class DMAAddProspectActivity : TezActivity(), ActionCallback {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The form gets all of the launch extras, or an empty Bundle when none were given.
        setFragment(savedInstanceState) { DMAAddProspectFragment.newInstance(intent.extras ?: Bundle()) }
        enableHomeUp(R.string.title_dma_prospect)
        setEndActionButtonImageResource(R.drawable.ic_fetch_location)
        // The cast assumes the container holds the form fragment; any other fragment there throws
        // ClassCastException on tap.
        findViewById<ImageView>(R.id.actionEnd).setOnClickListener {
            (supportFragmentManager.findFragmentById(R.id.fragmentContainer) as DMAAddProspectFragment).onActionPerformed()
        }
    }

    /**
     * Other action names are ignored.
     */
    override fun onActionPerformed(action: String, extras: Any?) {
        when (action) {
            "ACTION_SHOW_FETCH_GEO_LOCATION" -> findViewById<ImageView>(R.id.actionEnd).visibility = View.VISIBLE
            "ACTION_HIDE_FETCH_GEO_LOCATION" -> findViewById<ImageView>(R.id.actionEnd).visibility = View.GONE
        }
    }

    companion object {
        fun start(activity: Activity, extras: Bundle) {
            activity.startActivity(Intent(activity, DMAAddProspectActivity::class.java).putExtras(extras))
        }

        /**
         * Opens the form for a result; the list reloads on RESULT_OK for request code 100.
         */
        fun startActivityResult(fragment: Fragment, activity: Activity, extras: Bundle) {
            // The result goes to the given fragment's onActivityResult rather than to the
            // activity.
            fragment.startActivityForResult(Intent(activity, DMAAddProspectActivity::class.java).putExtras(extras), 100)
        }
    }
}
