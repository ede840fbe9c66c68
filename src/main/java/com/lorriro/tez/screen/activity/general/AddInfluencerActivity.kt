package com.lorriro.tez.screen.activity.general

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import com.lorriro.tez.R
import com.lorriro.tez.screen.base.TezActivity

/**
 * Host of the add or edit influencer screen (AddInfluencerFragment). Its fragment comes into the
 * build with the prospects and influencers issue; until then the screen shows the toolbar with
 * the caller's title only.
 */
class AddInfluencerActivity : TezActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_container)
        enableHomeUp(intent.getStringExtra("intent_extra_key_1"), intent.getStringExtra("intent_extra_key_2"))
    }

    companion object {
        fun start(activity: Activity, extras: Bundle?) {
            activity.startActivity(Intent(activity, AddInfluencerActivity::class.java).apply { extras?.let { putExtras(it) } })
        }
    }
}
