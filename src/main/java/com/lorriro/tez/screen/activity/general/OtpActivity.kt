/*
 * Hosts the mobile-number verification fragment and forwards whatever extras the caller passes.
 */
package com.lorriro.tez.screen.activity.general

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import com.lorriro.tez.R
import com.lorriro.tez.screen.base.TezActivity
import com.lorriro.tez.screen.ui.general.otp.OtpFragment

class OtpActivity : TezActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The bundle goes to the fragment unchanged, and the activity reads none of it itself.
        setFragment(savedInstanceState) { OtpFragment.newInstance(intent.extras) }
        enableHomeUp(R.string.title_verify_mobile)
    }

    companion object {
        fun start(activity: Activity, extras: Bundle) {
            // Started without a request code, so the caller gets no result from here.
            activity.startActivity(Intent(activity, OtpActivity::class.java).putExtras(extras))
        }
    }
}
