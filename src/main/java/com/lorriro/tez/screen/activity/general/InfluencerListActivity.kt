/*
 * Shows the influencers of one type. The type's id and display name both come from the caller's
 * extras bundle.
 */
package com.lorriro.tez.screen.activity.general

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import com.lorriro.tez.screen.base.TezActivity
import com.lorriro.tez.screen.ui.general.influencerlist.InfluencerListFragment

/**
 * The influencers of one type: the type's name is the title, its id goes to the list.
 */
class InfluencerListActivity : TezActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // With no extras an empty bundle is used, so both getString calls below return null
        // instead of throwing.
        val extras = intent.extras ?: Bundle()
        setFragment(savedInstanceState) { InfluencerListFragment.newInstance(extras.getString("intent_extra_key_2")) }
        enableHomeUp(extras.getString("intent_extra_key_1"))
    }

    companion object {
        fun start(activity: Activity, extras: Bundle) {
            // The caller's bundle is copied onto the intent as given. It must hold the id under
            // key_2 and the title under key_1.
            activity.startActivity(Intent(activity, InfluencerListActivity::class.java).putExtras(extras))
        }
    }
}
