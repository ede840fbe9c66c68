/*
 * Hosts the sales location picker, which a fragment starts for a result. The toolbar's end button
 * is wired to the fragment so the fragment can return the choice.
 */
package com.lorriro.tez.screen.activity.general

import android.content.Intent
import android.os.Bundle
import android.widget.ImageView
import androidx.fragment.app.Fragment
import com.lorriro.tez.R
import com.lorriro.tez.screen.base.TezActivity
import com.lorriro.tez.screen.ui.general.picksaleslocation.PickSalesLocationFragment

/**
 * Picks the sales locations of a day; the toolbar's done action returns them.
 */
class PickSalesLocationActivity : TezActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setFragment(savedInstanceState) { PickSalesLocationFragment.newInstance(intent.extras) }
        enableHomeUp(R.string.title_pick_sales_location)
        // This only sets the done icon; the click handler is attached on the next statement.
        setEndActionButtonImageResource(R.drawable.ic_action_done)
        // Each click looks up the container's current fragment and casts it to
        // PickSalesLocationFragment. This screen must therefore host only that fragment, including
        // the instance restored after recreation.
        findViewById<ImageView>(R.id.actionEnd).setOnClickListener {
            (supportFragmentManager.findFragmentById(R.id.fragmentContainer) as PickSalesLocationFragment).onActionPerformed()
        }
    }

    companion object {
        fun startActivityForResult(fragment: Fragment, extras: Bundle) {
            // The intent is built from the fragment's own context, and request code 100 goes back
            // to that fragment.
            fragment.startActivityForResult(Intent(fragment.requireContext(), PickSalesLocationActivity::class.java).putExtras(extras), 100)
        }
    }
}
