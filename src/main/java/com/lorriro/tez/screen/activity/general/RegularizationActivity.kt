/*
 * Hosts the regularization fragment under a titled, back-enabled toolbar. It needs no extras.
 */
package com.lorriro.tez.screen.activity.general

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import com.lorriro.tez.R
import com.lorriro.tez.screen.base.TezActivity
import com.lorriro.tez.screen.ui.general.regularization.RegularizationFragment

/**
 * There is no ActionCallback and no result here, so all the work stays inside the fragment.
 */
class RegularizationActivity : TezActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setFragment(savedInstanceState) { RegularizationFragment.newInstance() }
        enableHomeUp(R.string.regularization)
    }

    companion object {
        fun start(activity: Activity) {
            // Started without extras or a request code.
            activity.startActivity(Intent(activity, RegularizationActivity::class.java))
        }
    }
}
