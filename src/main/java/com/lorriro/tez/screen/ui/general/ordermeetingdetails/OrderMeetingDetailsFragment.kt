/*
 * Shows one date's orders and meetings for a business in two tabs. On view creation it registers
 * observers, wires the look-up button and fetches once. Each fetch reformats the date argument
 * from "MMM dd , yyyy" to "yyyy-MM-dd" and sends it with the business id argument. When the
 * combined result arrives, the pager is rebuilt with a product confirmation page made from the
 * orders and a meeting list page. An error shows as a look-up message instead.
 */
package com.lorriro.tez.screen.ui.general.ordermeetingdetails

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import androidx.fragment.app.Fragment
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProviders
import androidx.viewpager.widget.ViewPager

import com.google.android.material.tabs.TabLayout
import com.lorriro.tez.R
import com.lorriro.tez.adapter.FixedPagerAdapter
import com.lorriro.tez.model.MeetingItem
import com.lorriro.tez.model.ProductCategoryData
import com.lorriro.tez.model.ProductGroupItem
import com.lorriro.tez.screen.base.TezFragment
import com.lorriro.tez.screen.ui.general.meetinglist.MeetingListFragment
import com.lorriro.tez.screen.ui.general.productconfirmation.ProductConfirmationFragment
import com.lorriro.tez.util.DateUtil
import com.lorriro.tez.widget.TezButton

class OrderMeetingDetailsFragment : TezFragment() {

    companion object {
        @JvmStatic
        fun newInstance(bundle: Bundle?) = OrderMeetingDetailsFragment().apply {
            arguments = bundle
        }
    }

    /**
     * Assigned in onCreate, which runs before onViewCreated, so observers and fetches always find
     * it set.
     */
    private lateinit var viewModel: OrderMeetingDetailsViewModel

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        return inflater.inflate(R.layout.order_meeting_details_fragment, container, false)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Scoped to this fragment, so the same instance and its LiveData survive configuration
        // changes.
        viewModel = ViewModelProviders.of(this).get(OrderMeetingDetailsViewModel::class.java)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        registerObservables()
        registerClickListeners()
        fetchRemoteData()
    }

    /**
     * startLookUp is paired with lookUpCompleted on success or showLookUpMessage on error. For
     * example, "Mar 05 , 2020" becomes "2020-03-05". If getExtraData returns null, the string
     * template yields the text "null" rather than a null argument.
     */
    private fun fetchRemoteData() {
        startLookUp()
        val date = DateUtil.convertedDate("MMM dd , yyyy", "yyyy-MM-dd", "${getExtraData("intent_extra_key_2")}")
        viewModel.fetchOrderMeetingDataSet(
            date,
            "${getExtraData("intent_extra_key_1")}"
        )
    }

    private fun registerClickListeners() {
        // Tapping the button repeats the same request with the same arguments.
        view!!.findViewById<TezButton>(R.id.lookUpButton).setOnClickListener {
            fetchRemoteData()
        }
    }

    /**
     * Page order must match getTabsTitle: index 0 holds the products (Orders), index 1 the
     * meetings (Meeting).
     */
    private fun getFragments(pair: Pair<List<ProductGroupItem>?, List<MeetingItem>?>): List<Fragment> {
        val list = mutableListOf<Fragment>()
        var bundle = Bundle()
        bundle.putParcelableArrayList("intent_extra_data", getProductItems(pair))
        list.add(
          ProductConfirmationFragment.newInstance("ACTION_ORDER_PRODUCT_VIEW_MODE" ,bundle)
        )
        list.add(MeetingListFragment.newInstance(pair.second))
        return list
    }

    private fun getTabsTitle(): Array<String> {
        return arrayOf("Orders", "Meeting")
    }

    /**
     * Flattens groups into display rows: a type 1 row carrying the group, then one type 2 row per
     * product. Groups A with two products and B with none give [1:A, 2:p1, 2:p2]; B is skipped
     * entirely. A null first element yields an empty list.
     */
    private fun getProductItems(pair: Pair<List<ProductGroupItem>?, List<MeetingItem>?>): ArrayList<ProductCategoryData> {
        var list = mutableListOf<ProductCategoryData>()
        pair.first?.forEach {
            if (it.products != null && it.products.isNotEmpty()) {
                list.add(ProductCategoryData(1, it, null))
                it.products.forEach {
                    list.add(ProductCategoryData(2, null, it))
                }
            }
        }

        return list as ArrayList<ProductCategoryData>
    }

    private fun registerObservables() {
        // Observers are tied to the fragment itself; onDestroy removes them through the view
        // model.
        viewModel.meetingOrderSetResponse.observe(this, Observer { pair ->
            lookUpCompleted()
            createTabItem(pair)
        })

        viewModel.meetingOrderSetSetError.observe(this, Observer { error ->
            showLookUpMessage(error.message, true)
        })
    }

    /**
     * Each result installs a new adapter with new child fragments, so a repeated look-up rebuilds
     * both tabs before the tab strip is relinked to the pager.
     */
    private fun createTabItem(pair: Pair<List<ProductGroupItem>?, List<MeetingItem>?>) {
        view!!.findViewById<ViewPager>(R.id.viewPager).adapter =
            FixedPagerAdapter(childFragmentManager, getTabsTitle(), getFragments(pair))
        view!!.findViewById<TabLayout>(R.id.tabs).setupWithViewPager(view!!.findViewById<ViewPager>(R.id.viewPager))
    }

    override fun onDestroy() {
        super.onDestroy()
        // Detaches the observers added in registerObservables.
        viewModel.onDestroy(this)
    }
}
