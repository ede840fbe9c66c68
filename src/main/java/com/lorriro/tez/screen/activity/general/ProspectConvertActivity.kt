/*
 * Hosts the prospect-to-customer conversion. The fragment gets all of the caller's extras, and two
 * of them also feed the toolbar.
 */
package com.lorriro.tez.screen.activity.general

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import com.lorriro.tez.screen.base.TezActivity
import com.lorriro.tez.screen.ui.general.prospectconvert.ProspectConvertFragment

/**
 * Converts a prospect into a customer; the toolbar shows the prospect's name and place.
 */
class ProspectConvertActivity : TezActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Missing extras are replaced by an empty bundle, so the fragment always gets a non-null
        // bundle.
        val extras = intent.extras ?: Bundle()
        setFragment(savedInstanceState) { ProspectConvertFragment.newInstance(extras) }
        // Both titles are read from the same bundle the fragment receives, and either is null when
        // absent.
        enableHomeUp(extras.getString("intent_extra_key_1"), extras.getString("intent_extra_key_2"))
    }

    companion object {
        fun start(activity: Activity, extras: Bundle) {
            // The bundle is copied onto the intent as given, with no request code.
            activity.startActivity(Intent(activity, ProspectConvertActivity::class.java).putExtras(extras))
        }
    }
}
