/*
 * Hosts a two-page tabbed store screen in which a ViewPager, filled by FixedPagerAdapter, is
 * linked to a TabLayout. onViewCreated builds the page list, gives it to the adapter with the
 * child fragment manager, attaches the adapter and binds the tabs to the pager. Only after that
 * does setUpTabIcons label each tab, using icon and title typed arrays indexed by page position.
 * The page order set in getFragments therefore has to match the order of entries in those arrays.
 */
package com.lorriro.tez.screen.ui.isd.store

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

class StoreFragment : Fragment() {

    private lateinit var viewModel: StoreViewModel
    private lateinit var fixedPagerAdapter: FixedPagerAdapter

    companion object {
        fun newInstance(): StoreFragment {
            return StoreFragment()
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The view model is scoped to this fragment, so it survives configuration changes.
        viewModel = ViewModelProviders.of(this).get(StoreViewModel::class.java)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.store_fragment, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        val temp = getFragments()
        // The child fragment manager is used because the pages are nested inside this fragment.
        fixedPagerAdapter = FixedPagerAdapter(childFragmentManager,null,temp)
        requireView().findViewById<ViewPager>(R.id.viewPager).adapter = fixedPagerAdapter
        requireView().findViewById<TabLayout>(R.id.tabs).setupWithViewPager(requireView().findViewById<ViewPager>(R.id.viewPager))
        // This must follow setupWithViewPager, which rebuilds the tabs from the adapter and would
        // discard earlier labels.
        setUpTabIcons()
    }

    private fun setUpTabIcons(){
        val iconsResource = resources.obtainTypedArray(R.array.tab_icons_store)
        val titlesResource = resources.obtainTypedArray(R.array.tab_title_store)
        // The loop runs once per adapter page, which is two here, so any extra array entries are
        // ignored.
        val iconSize = fixedPagerAdapter.count
        var k=0
        while(k < iconSize){
            val tabs = requireView().findViewById<TabLayout>(R.id.tabs)
            val tabAt = tabs.getTabAt(k)
            // If the icons array has no resource at this index, ic_document_small is used instead.
            tabAt?.setIcon(iconsResource.getResourceId(k, R.drawable.ic_document_small))
            val tabs2 = requireView().findViewById<TabLayout>(R.id.tabs)
            val tab2 = tabs2.getTabAt(k)
            tab2?.text = titlesResource.getText(k)
            k++
        }
        iconsResource.recycle()
    }

    /**
     * The list order sets tab positions: the display page is 0 and the sales page is 1.
     */
    private fun getFragments() : List<Fragment>{
        val tempList = ArrayList<Fragment>()
        tempList.add(VGDisplayFragment.newInstance())
        tempList.add(VGSalesFragment.newInstance())
        return tempList
    }
}
