/*
 * Routes on launch by the stored token. With a token it opens the main screen and closes; without
 * one it shows sign-in with the toolbar hidden.
 */
package com.lorriro.tez.screen.activity.general

import android.os.Bundle
import android.view.View
import androidx.appcompat.widget.Toolbar
import com.lorriro.tez.R
import com.lorriro.tez.screen.base.TezActivity
import com.lorriro.tez.screen.main.MainActivity
import com.lorriro.tez.screen.ui.general.signin.SignInFragment
import com.lorriro.tez.util.PrefHelper

/**
 * The launcher: a signed-in user goes straight to the main screen, anyone else signs in here.
 */
class SplashActivity : TezActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        if (PrefHelper.hasToken(this)) {
            MainActivity.start(this)
            // Finishing removes this screen, so back from the main screen does not return here.
            finish()
            // Returning here stops the sign-in fragment from being set on a finishing activity.
            return
        }
        setFragment(savedInstanceState) { SignInFragment.newInstance() }
        // The toolbar is hidden only on the sign-in path.
        findViewById<Toolbar>(R.id.toolbar).visibility = View.GONE
    }
}
