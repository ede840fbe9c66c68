/*
 * Starts the new-meeting form. Every extra from the caller goes straight to the fragment, and two
 * of them also feed the toolbar.
 */
package com.lorriro.tez.screen.activity.general

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import com.lorriro.tez.screen.base.TezActivity
import com.lorriro.tez.screen.ui.general.newmeeting.NewMeetingFragment

/**
 * Hosts a new meeting with the customer the caller names; the fragment finishes it once saved.
 */
class NewMeetingActivity : TezActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The whole extras bundle is forwarded, or an empty one when the intent carries none, so
        // the fragment never gets null.
        setFragment(savedInstanceState) { NewMeetingFragment.newInstance(intent.extras ?: Bundle()) }
        // key_1 and key_2 are handed to enableHomeUp as they are, and either may be null when
        // absent.
        enableHomeUp(intent.getStringExtra("intent_extra_key_1"), intent.getStringExtra("intent_extra_key_2"))
    }

    companion object {
        fun start(activity: Activity, extras: Bundle?) {
            // A null extras leaves the intent without extras rather than failing.
            activity.startActivity(Intent(activity, NewMeetingActivity::class.java).apply { extras?.let { putExtras(it) } })
        }
    }
}
