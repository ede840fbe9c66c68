/*
 * Hosts the leave form fragment under an up-enabled toolbar titled with the apply-leave string. It
 * reads no extras and sets no result.
 */
package com.lorriro.tez.screen.activity.general

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import com.lorriro.tez.R
import com.lorriro.tez.screen.base.TezActivity
import com.lorriro.tez.screen.ui.general.applyleave.ApplyLeaveFragment

class ApplyLeaveActivity : TezActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setFragment(savedInstanceState) { ApplyLeaveFragment.newInstance() }
        enableHomeUp(R.string.action_apply_leave)
    }

    companion object {
        /**
         * Nothing is passed along, so the caller needs only its activity.
         */
        fun start(activity: Activity) {
            activity.startActivity(Intent(activity, ApplyLeaveActivity::class.java))
        }
    }
}
