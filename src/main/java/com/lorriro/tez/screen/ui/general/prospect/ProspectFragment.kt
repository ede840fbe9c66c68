/*
 * Shows two tabs in a ViewPager and links a TabLayout to it. onViewCreated builds a
 * FixedPagerAdapter from getTabsTitle and getFragments, which are matched by position. The view
 * model is scoped to this fragment in onCreate, before any view exists.
 */
package com.lorriro.tez.screen.ui.general.prospect

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.Fragment
import androidx.lifecycle.ViewModelProviders
import androidx.viewpager.widget.ViewPager
import com.google.android.material.tabs.TabLayout
import com.lorriro.tez.R
import com.lorriro.tez.adapter.FixedPagerAdapter
import com.lorriro.tez.screen.ui.general.prospectbusiness.ProspectBusinessFragment
import com.lorriro.tez.screen.ui.general.prospectbusiness.ProspectCustomerFragment

class ProspectFragment : Fragment() {

    companion object {
        fun newInstance() = ProspectFragment()
    }

    private lateinit var viewModel: ProspectViewModel

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.prospect_fragment, container, false)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // ViewModelProviders.of(this) ties the instance to this fragment, so the same one is
        // returned after a configuration change.
        viewModel = ViewModelProviders.of(this).get(ProspectViewModel::class.java)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        val viewPager = requireView().findViewById<ViewPager>(R.id.viewPager)
        // The child fragment manager owns the pages, so their lifecycle follows this fragment
        // rather than the activity.
        viewPager.adapter = FixedPagerAdapter(childFragmentManager, getTabsTitle(), getFragments())
        // This must run after the adapter is set, because the tabs are built from the adapter's
        // pages and titles.
        requireView().findViewById<TabLayout>(R.id.tabs).setupWithViewPager(requireView().findViewById(R.id.viewPager))

    }

    /**
     * The order here must match getTabsTitle: index 0 is the business page under the first label,
     * and index 1 is the customer page.
     */
    private fun getFragments(): List<Fragment> {
        val fragmentList: MutableList<Fragment> = ArrayList()
        fragmentList.add(ProspectBusinessFragment.newInstance())
        fragmentList.add(ProspectCustomerFragment.newInstance())
        return fragmentList
    }

    private fun getTabsTitle(): Array<String> {
        return arrayOf(getString(R.string.label_b_2_b), getString(R.string.label_b_2_c))
    }
}
