/*
 * Opens the new beat plan screen for a plan id passed from a fragment. That fragment receives the
 * outcome under request code 100.
 */
package com.lorriro.tez.screen.activity.general

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import androidx.fragment.app.Fragment
import com.lorriro.tez.R
import com.lorriro.tez.screen.base.TezActivity
import com.lorriro.tez.screen.ui.general.newbeatplan.NewBeatPlanFragment

/**
 * Makes a new monthly beat plan for the given plan id.
 */
class NewBeatPlanActivity : TezActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The plan id is read from "intent_extra_data". Without it, the fragment is built with 0.
        setFragment(savedInstanceState) { NewBeatPlanFragment.newInstance(intent.getIntExtra("intent_extra_data", 0)) }
        enableHomeUp(R.string.title_new_beat_plan)
    }

    companion object {
        fun start(fragment: Fragment, activity: Activity, planId: Int) {
            // The calling fragment gets onActivityResult. The activity argument only supplies the
            // Context for the Intent.
            fragment.startActivityForResult(Intent(activity, NewBeatPlanActivity::class.java).putExtra("intent_extra_data", planId), 100)
        }
    }
}
