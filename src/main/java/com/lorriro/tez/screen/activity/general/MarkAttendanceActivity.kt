/*
 * Hosts the attendance-marking fragment under a back-enabled toolbar titled with the
 * mark-attendance menu string. It takes no extras.
 */
package com.lorriro.tez.screen.activity.general

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import com.lorriro.tez.R
import com.lorriro.tez.screen.base.TezActivity
import com.lorriro.tez.screen.ui.general.markattendance.MarkAttendanceFragment

class MarkAttendanceActivity : TezActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setFragment(savedInstanceState) { MarkAttendanceFragment.newInstance() }
        enableHomeUp(R.string.menu_mark_attendance)
    }

    companion object {
        fun start(activity: Activity) {
            // This is a plain start with no request code, so the caller is not told when
            // attendance is marked.
            activity.startActivity(Intent(activity, MarkAttendanceActivity::class.java))
        }
    }
}
