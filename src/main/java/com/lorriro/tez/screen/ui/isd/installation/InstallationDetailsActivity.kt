/*
 * Shows InstallationDetailsFragment built from the launch extras, with an up button titled by
 * "intent_extra_key_1".
 */
package com.lorriro.tez.screen.ui.isd.installation

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import androidx.fragment.app.Fragment
import com.lorriro.tez.screen.base.TezActivity

/**
 * Hosts a customer's installation service requests, titled with the customer's name.
 */
class InstallationDetailsActivity : TezActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setFragment(savedInstanceState) { InstallationDetailsFragment.newInstance(intent.extras) }
        enableHomeUp(intent.getStringExtra("intent_extra_key_1"))
    }

    companion object {
        fun startActivityForResult(activity: Activity, fragment: Fragment, extras: Bundle) {
            // Started from the fragment with request code 100, so the result returns to that
            // fragment's onActivityResult.
            fragment.startActivityForResult(Intent(activity, InstallationDetailsActivity::class.java).putExtras(extras), 100)
        }
    }
}
