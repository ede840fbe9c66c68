/*
 * Hosts one AddInfluencerFragment and forwards toolbar end-button taps to it. ActionCallback calls
 * then set the button's location icon or hide its whole layout.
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
import com.lorriro.tez.screen.ui.general.addinfluencer.AddInfluencerFragment

/**
 * Hosts the influencer form; the toolbar's location action fills city and PIN from the current
 * place.
 */
class AddInfluencerActivity : TezActivity(), ActionCallback {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The launch extras, or an empty Bundle, go to the form unchanged.
        setFragment(savedInstanceState) { AddInfluencerFragment.newInstance(intent.extras ?: Bundle()) }
        enableHomeUp(R.string.title_influencer)
        // The cast requires the container to hold an AddInfluencerFragment; otherwise the tap
        // throws ClassCastException.
        findViewById<View>(R.id.actionEnd).setOnClickListener {
            (supportFragmentManager.findFragmentById(R.id.fragmentContainer) as AddInfluencerFragment).onActionPerformed()
        }
    }

    /**
     * Hiding affects actionEndLayout, the button's container, while showing only sets the icon.
     */
    override fun onActionPerformed(action: String, extras: Any?) {
        when (action) {
            "ACTION_SHOW_FETCH_GEO_LOCATION" -> setEndActionButtonImageResource(R.drawable.ic_action_location)
            "ACTION_HIDE_FETCH_GEO_LOCATION" -> findViewById<View>(R.id.actionEndLayout).visibility = View.GONE
        }
    }

    companion object {
        fun start(activity: Activity, extras: Bundle) {
            activity.startActivity(Intent(activity, AddInfluencerActivity::class.java).putExtras(extras))
        }
    }
}
