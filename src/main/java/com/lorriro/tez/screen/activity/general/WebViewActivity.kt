/*
 * Opens a page inside the app. start() passes the caller's bundle, onCreate gives the URL to the
 * web fragment and the title to the toolbar, and each back press asks the fragment first.
 */
package com.lorriro.tez.screen.activity.general

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import com.lorriro.tez.R
import com.lorriro.tez.helpers.OnBackPressed
import com.lorriro.tez.screen.base.TezActivity
import com.lorriro.tez.screen.ui.general.viewcatalogue.WebViewFragment

/**
 * Shows a document or page: "intent_extra_key_1" is the title, "intent_extra_key_2" the URL.
 */
class WebViewActivity : TezActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // With no extras, both the URL and the title read as null.
        setFragment(savedInstanceState) { WebViewFragment.newInstance(intent.extras?.getString("intent_extra_key_2")) }
        enableHomeUp(intent.extras?.getString("intent_extra_key_1"))
    }

    /**
     * The page goes back in its own history first; the screen closes when the fragment says so.
     */
    override fun onBackPressed() {
        // Only a false return keeps the screen open. A true return, or a fragment that does not
        // implement OnBackPressed (giving null), falls through to the normal back.
        if ((supportFragmentManager.findFragmentById(R.id.fragmentContainer) as? OnBackPressed)?.onBackPressed() != false) {
            super.onBackPressed()
        }
    }

    companion object {
        fun start(activity: Activity, extras: Bundle) {
            // The bundle is copied as given and must hold the title and URL under the two keys
            // read above.
            activity.startActivity(Intent(activity, WebViewActivity::class.java).putExtras(extras))
        }
    }
}
