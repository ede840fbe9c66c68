/*
 * Hosts the user profile fragment under a back-enabled toolbar titled with the profile menu
 * string.
 */
package com.lorriro.tez.screen.activity.general

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import com.lorriro.tez.R
import com.lorriro.tez.screen.base.TezActivity
import com.lorriro.tez.screen.ui.general.userprofile.UserProfileFragment

/**
 * Hosts the signed-in user's profile and its photo change.
 */
class UserProfileActivity : TezActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // No extras are passed to the fragment.
        setFragment(savedInstanceState) { UserProfileFragment.newInstance() }
        enableHomeUp(R.string.menu_profile)
    }

    companion object {
        /**
         * A plain start with no request code, so the caller gets no result when the profile or
         * photo changes.
         */
        fun start(activity: Activity) {
            activity.startActivity(Intent(activity, UserProfileActivity::class.java))
        }
    }
}
