/*
 * Shows a two-tab screen whose pager holds a DistributorFragment and a SubDealerFragment, with tab
 * titles from string resources in the same order. onCreate fetches the ViewModel before the view
 * exists. onViewCreated then builds the pager adapter on the child fragment manager and links the
 * tab layout to the pager.
 */
package com.lorriro.tez.screen.ui.general.customer

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.Fragment
import androidx.lifecycle.ViewModelProviders
import com.lorriro.tez.R
import com.lorriro.tez.adapter.FixedPagerAdapter
import com.lorriro.tez.screen.base.TezFragment
import com.lorriro.tez.screen.ui.general.distributor.DistributorFragment
import com.lorriro.tez.screen.ui.general.distributor.SubDealerFragment
import kotlinx.android.synthetic.main.customer_fragment.*

class CustomerFragment: TezFragment(){

    private lateinit var viewModel: CustomerViewModel

    companion object {
        fun newInstance() = CustomerFragment()
    }

    override fun onCreateView(
            inflater: LayoutInflater,
            container: ViewGroup?,
            savedInstanceState: Bundle?
    ): View? = inflater.inflate(R.layout.customer_fragment, container, false)

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // The adapter pairs titles and fragments by position, so both lists must keep the same
        // order and length. childFragmentManager keeps the pages owned by this fragment.
        viewPager.adapter = FixedPagerAdapter(childFragmentManager, getTabsTitle(), getFragments())
        tabs.setupWithViewPager(viewPager)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        viewModel = ViewModelProviders.of(this).get(CustomerViewModel::class.java)
    }

    private fun getFragments(): List<Fragment> {
        return ArrayList<Fragment>().apply {
            add(DistributorFragment())
            add(SubDealerFragment())
        }
    }

    private fun getTabsTitle(): Array<String> {
        return arrayOf(getString(R.string.label_distributors_direct_dealers), getString(R.string.label_sub_dealers))
    }


}
