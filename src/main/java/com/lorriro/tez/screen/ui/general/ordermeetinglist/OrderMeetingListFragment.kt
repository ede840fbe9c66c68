/*
 * Shows one date's customer order meetings as a paged list, loading pages through
 * OrderMeetingListViewModel and receiving them through its two LiveData streams. The date comes in
 * as the "sDate" argument and is reformatted once in onCreate, then sent with mPage on every
 * request. A fresh lookup, from view creation or the look-up button, starts at page 0, and
 * scrolling to the last item asks for the next page. The observers clear the list on page 0,
 * advance mPage and reset the flags that keep the scroll listener from sending overlapping or
 * needless requests.
 */
package com.lorriro.tez.screen.ui.general.ordermeetinglist

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProviders
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.lorriro.tez.R
import com.lorriro.tez.adapter.OrderMeetingCustomerAdapter
import com.lorriro.tez.adapter.isLoadingAdded
import com.lorriro.tez.data.response.Error
import com.lorriro.tez.model.OrderMeetingCustomerItem
import com.lorriro.tez.screen.activity.general.OrderMeetingDetailsActivity
import com.lorriro.tez.screen.base.TezFragment
import com.lorriro.tez.util.DateUtil
import com.lorriro.tez.util.toast
import com.lorriro.tez.widget.TezButton

class OrderMeetingListFragment : TezFragment(), View.OnClickListener {

    private var selectedDate: String = ""
    /**
     * Date actually sent to the server, produced by DateUtil.convertedDate from the "MMM dd ,
     * yyyy" and "yyyy-MM-dd" patterns; it is only set when the argument is present.
     */
    private var selDateAfterConversion: String = ""
    private lateinit var viewModel: OrderMeetingListViewModel
    private lateinit var orderMeetingCustomerAdapter: OrderMeetingCustomerAdapter

    /**
     * Index of the next page to request; it only advances when a page arrives, so after a failure
     * the same page is asked for again.
     */
    private var mPage = 0
    private var mLastVisibleItem = 0
    private var mTotalItemCount = 0
    /**
     * Starts true so the scroll listener stays idle until the first response or error resets it.
     */
    private var mIsRequestOnWay = true
    /**
     * Set once a page holds fewer than COUNT_PER_PAGE items, e.g. 7 of 10, after which scrolling
     * requests nothing more.
     */
    private var mIsPaginationCompleted = false

    companion object {
        fun newInstance(sDate: String?): OrderMeetingListFragment {
            val fragment = OrderMeetingListFragment()
            val bundle = Bundle()
            bundle.putString("sDate", sDate)
            fragment.arguments = bundle

            return fragment
        }
    }

    override fun onClick(v: View?) {
        when (v!!.id) {
            R.id.lookUpButton -> {
                // The button reruns the lookup from page 0, replacing the list once the first page
                // returns.
                fetchRemoteData(true)
            }
        }
    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View = inflater.inflate(R.layout.order_meeting_list_fragment, container, false)

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val bundle = arguments
        if (bundle != null) {
            bundle.getString("sDate")?.let {
                selectedDate = it
                selDateAfterConversion = DateUtil.convertedDate(
                    "MMM dd , yyyy",
                    "yyyy-MM-dd", selectedDate
                )
            }
        }
        viewModel = ViewModelProviders.of(this).get(OrderMeetingListViewModel::class.java)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // The adapter has to exist before the calls below, which all use it; it starts empty and
        // is filled by the response observer.
        orderMeetingCustomerAdapter = OrderMeetingCustomerAdapter(context!!, arrayListOf())
        with(requireView()) {
            findViewById<RecyclerView>(R.id.orderCustomerList).adapter = orderMeetingCustomerAdapter
        }
        registerClickListener()
        registerObservables()
        setUpLoadMoreListener()
        fetchRemoteData(true)
    }

    private fun registerClickListener() {
        orderMeetingCustomerAdapter.setOnMenuItemSelectListener(object :
            OrderMeetingCustomerAdapter.OnMenuItemSelectListener {
            override fun onItemSelection(itemSelected: OrderMeetingCustomerItem) {
                // Items without a submitted date get a toast instead of opening the details
                // screen.
                if (itemSelected.submittedDate.isEmpty()) {
                    activity?.let {
                        it.toast("Invalid date")
                    }
                } else {
                    OrderMeetingDetailsActivity.start(activity!!, getExtras(itemSelected))
                }
            }
        })
        with(requireView()) {
            findViewById<TezButton>(R.id.lookUpButton).setOnClickListener(this@OrderMeetingListFragment)
        }
    }

    /**
     * Packs the business id and submitted date under two keys that the details screen has to read
     * back by the same names.
     */
    private fun getExtras(itemSelected: OrderMeetingCustomerItem): Bundle {
        val bundle = Bundle()
        bundle.putString("intent_extra_key_1", itemSelected.businessId)
        bundle.putString("intent_extra_key_2", itemSelected.submittedDate)
        return bundle
    }

    private fun setUpLoadMoreListener() {
        // The cast throws unless the RecyclerView already has a LinearLayoutManager, since none is
        // set in this code.
        val linearLayoutManager =
            with(requireView()) { findViewById<RecyclerView>(R.id.orderCustomerList) }.layoutManager as LinearLayoutManager
        with(requireView()) {
            findViewById<RecyclerView>(R.id.orderCustomerList).addOnScrollListener(object :
                RecyclerView.OnScrollListener() {

                override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
                    super.onScrolled(recyclerView, dx, dy)
                    mTotalItemCount = linearLayoutManager.itemCount
                    mLastVisibleItem = linearLayoutManager.findLastVisibleItemPosition()
                    // Load the next page once the last item becomes visible
                    if (!mIsRequestOnWay && !mIsPaginationCompleted
                        && mTotalItemCount <= mLastVisibleItem + 1
                    ) {
                        // With 10 items loaded and last visible position 9, 10 <= 9 + 1 holds, so
                        // page mPage is requested.
                        fetchRemoteData(false)
                        mIsRequestOnWay = true
                        startOrQuitContentLoadingIndicator(true)
                    }
                }
            })
        }
    }

    private fun startOrQuitContentLoadingIndicator(start: Boolean) {
        // The footer is only toggled when the list already holds orders, so a first, empty load
        // shows none.
        if (orderMeetingCustomerAdapter.orderSize != 0) {
            orderMeetingCustomerAdapter.isLoadingAdded = start
        }
    }

    private fun fetchRemoteData(init: Boolean) {
        if (init) {
            startLookUp()
            mPage = 0
        }
        // Blocks further scroll-triggered loads until an observer clears the flag.
        mIsRequestOnWay = true
        // An initial lookup restarts from page 0, so the list is rebuilt from the first page.
        viewModel.getOrderDetails(mPage, selDateAfterConversion)
    }

    private fun registerObservables() {
        viewModel.orderResponse.observe(this, object : Observer<List<OrderMeetingCustomerItem>> {
            override fun onChanged(t: List<OrderMeetingCustomerItem>) {
                // mPage is still 0 only for the answer to a fresh lookup, so the old rows are
                // dropped before the first page is added.
                if (mPage == 0) {
                    orderMeetingCustomerAdapter.clear()
                }
                mPage += 1
                // A full page of exactly 10 leaves pagination open, so one more request may come
                // back empty.
                mIsPaginationCompleted = t.size < OrderMeetingListViewModel.COUNT_PER_PAGE
                resetLoadMoreStatus()
                orderMeetingCustomerAdapter.addOrderMeetings(t)
                // orderSize counts all rows, so the no-items message only appears when the first
                // page is empty.
                if (orderMeetingCustomerAdapter.orderSize == 0) {
                    showLookUpMessage(
                        getString(R.string.label_no_items),
                        false
                    )
                } else {
                    lookUpCompleted()
                }
            }
        })
        viewModel.orderError.observe(this, object : Observer<Error> {
            override fun onChanged(t: Error) {
                resetLoadMoreStatus()
                // A failed first page is shown as the lookup message, while a failed later page
                // only toasts so the loaded rows stay on screen.
                if (mPage == 0) {

                    showLookUpMessage(t.message, true)
                } else {
                    activity?.let {
                        it.toast(t.message)
                    }
                }
            }
        })
    }

    /**
     * Called by both observers after every answer, hiding the footer and re-enabling scroll loads.
     */
    private fun resetLoadMoreStatus() {
        startOrQuitContentLoadingIndicator(false)
        mIsRequestOnWay = false
    }

    override fun onDestroy() {
        super.onDestroy()
        // Removes this fragment's observers from both LiveData streams held by the ViewModel.
        viewModel.onDestroy(this)
    }
}
