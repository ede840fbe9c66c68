/*
 * Opens the beat-plan editing screen for one plan id and reports RESULT_OK to the fragment that
 * started it. The id travels from start() to the fragment under "intent_extra_data".
 */
package com.lorriro.tez.screen.activity.general

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import androidx.fragment.app.Fragment
import com.lorriro.tez.R
import com.lorriro.tez.screen.base.TezActivity
import com.lorriro.tez.screen.ui.general.editbeatplan.EditBeatPlanFragment

/**
 * Changes the rejected days of the given beat plan.
 */
class EditBeatPlanActivity : TezActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // A missing extra reaches the fragment as plan id 0.
        setFragment(savedInstanceState) { EditBeatPlanFragment.newInstance(intent.getIntExtra("intent_extra_data", 0)) }
        enableHomeUp(R.string.title_edit_beat_plan)
        // Each change is sent as it is made, so the caller reloads the plan on return.
        setResult(RESULT_OK)
    }

    companion object {
        fun start(fragment: Fragment, activity: Activity, planId: Int) {
            // The fragment, not the activity, starts this screen, so the fragment's own
            // onActivityResult receives request code 100.
            fragment.startActivityForResult(Intent(activity, EditBeatPlanActivity::class.java).putExtra("intent_extra_data", planId), 100)
        }
    }
}
