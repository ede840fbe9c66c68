/*
 * Serves a fixed list of fragments to a ViewPager, taking the tab title at the same index from
 * titleArray when one is given. Only the visible fragment is moved to the resumed state.
 */
package com.lorriro.tez.adapter

import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import androidx.fragment.app.FragmentPagerAdapter

class FixedPagerAdapter(
    manager: FragmentManager,
    private val titleArray: Array<String>?,
    private val fragments: List<Fragment>
) : FragmentPagerAdapter(
    manager, BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT
) {

    override fun getItem(position: Int): Fragment {
        return fragments[position]
    }

    override fun getCount(): Int {
        return fragments.size
    }

    override fun getPageTitle(position: Int): CharSequence? {
        // A null titleArray gives null titles for every page.
        return titleArray?.get(position)
    }


}
