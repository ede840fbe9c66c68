/*
 * Shows a paged, searchable list of sub-dealers (customer type 2) loaded through
 * DistributorViewModel. onViewCreated sets up the adapter, listeners and observers, then requests
 * page 0. Scrolling to the last row asks for the next page, but only while no request is pending
 * and the previous page was full. Responses and errors arrive through the view model's LiveData
 * observers, which clear the list on page 0, advance mPage and clear the in-flight flag. Search
 * edits are debounced by 500 ms on a main-thread Handler and restart from page 0, as does an OK
 * result for request code 100.
 */
package com.lorriro.tez.screen.ui.general.distributor

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.core.widget.ContentLoadingProgressBar
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProviders
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.floatingactionbutton.FloatingActionButton
import com.lorriro.tez.R
import com.lorriro.tez.adapter.DistributorAdapter
import com.lorriro.tez.adapter.customerSize
import com.lorriro.tez.data.response.Error as ResponseError
import com.lorriro.tez.model.CustomerItem
import com.lorriro.tez.screen.activity.general.AddSubDealerActivity
import com.lorriro.tez.screen.activity.general.CustomerDetailActivity
import com.lorriro.tez.screen.base.TezFragment
import com.lorriro.tez.util.afterTextChanged
import com.lorriro.tez.util.toast
import com.lorriro.tez.widget.TezEditText

class SubDealerFragment : TezFragment(), View.OnClickListener {
    private lateinit var viewModel: DistributorViewModel
    private lateinit var distributorAdapter: DistributorAdapter

    /**
     * Starts true so scroll events before the first response cannot start a load. Only
     * resetLoadMoreStatus sets it back to false.
     */
    private var mIsRequestOnWay = true
    /**
     * Set when a page returns fewer than 10 items. For example, 7 items stops further page
     * requests until a later response recomputes it.
     */
    private var mIsPaginationCompleted = false
    /**
     * Number of pages received since the last reset, sent as the page index of the next request. A
     * value of 0 means the next response replaces the list instead of appending to it.
     */
    private var mPage = 0
    private var mLastVisibleItem: Int = 0
    private var mTotalItemCount: Int = 0

    /**
     * Pending debounce task, kept so the next keystroke can cancel it before it runs.
     */
    internal var workRunnable: Runnable? = null
    internal var handler = Handler(Looper.getMainLooper())

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.distributor_fragment, container, false)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        viewModel = ViewModelProviders.of(this).get(DistributorViewModel::class.java)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        distributorAdapter = DistributorAdapter(context!!, ArrayList())
        requireView().findViewById<RecyclerView>(R.id.distributorList).adapter = distributorAdapter
        registerListeners()
        registerObservables()

        setUpLoadMoreListener()
        fetchRemoteData(true)
        requireView().findViewById<FloatingActionButton>(R.id.addDistributor).show()
    }

    private fun setUpLoadMoreListener() {
        // Casts the list's layout manager, so that manager must already be a LinearLayoutManager
        // when this runs.
        val linearLayoutManager = requireView().findViewById<RecyclerView>(R.id.distributorList).layoutManager as LinearLayoutManager

        requireView().findViewById<RecyclerView>(R.id.distributorList).addOnScrollListener(object : RecyclerView.OnScrollListener() {
            override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
                super.onScrolled(recyclerView, dx, dy)

                mTotalItemCount = linearLayoutManager.itemCount
                mLastVisibleItem = linearLayoutManager.findLastVisibleItemPosition()

                // Loads when the last row is visible. For example, with 20 items and the last
                // visible position at 19, 20 <= 20 holds and the next page is requested.
                if (!mIsRequestOnWay && !mIsPaginationCompleted && mTotalItemCount <= mLastVisibleItem + 1) {
                    fetchRemoteData(false)
                    startOrQuitContentLoadingIndicator(true)
                }
            }
        })

    }

    private fun startOrQuitContentLoadingIndicator(start: Boolean) {
        // The loading row is toggled only when at least one customer is already listed.
        if (distributorAdapter.customerSize != 0) {
            distributorAdapter.setIsLoadingAdded(start)
        }
    }

    private fun registerObservables() {
        viewModel.customerResponse.observe(this, Observer<List<CustomerItem>> { items ->
            if (mPage == 0)
                distributorAdapter.clear()
            mPage++
            mIsPaginationCompleted = items.size < 10
            resetLoadMoreStatus()
            distributorAdapter.addDealers(items)

            // The check runs after adding, so an empty first page shows the no-items message.
            if (distributorAdapter.customerSize == 0)
                showLookUpMessage(getString(R.string.label_no_items), false)
            else lookUpCompleted()
        })

        viewModel.customerError.observe(this, Observer { responseError: ResponseError ->
            resetLoadMoreStatus()
            // An error on the first page shows a message in the list area; on later pages it only
            // toasts, which keeps the loaded rows.
            if (mPage == 0)
                showLookUpMessage(responseError.message, true)
            else activity?.toast(responseError.message)
        })
    }

    private fun resetLoadMoreStatus() {
        startOrQuitContentLoadingIndicator(false)
        requireView().findViewById<ContentLoadingProgressBar>(R.id.searchProgress).visibility = View.GONE
        mIsRequestOnWay = false
    }

    private fun fetchRemoteData(init: Boolean) {
        if (init)
            startLookUp()
        // Set before calling the view model so the scroll listener cannot issue a duplicate
        // request while this one is pending.
        mIsRequestOnWay = true
        viewModel.getCustomerList(type = 2,
                searchPredicate = requireView().findViewById<TezEditText>(R.id.searchField).text.toString(),
                page = mPage)
    }

    private fun registerListeners() {
        requireView().findViewById<FloatingActionButton>(R.id.addDistributor).setOnClickListener(this)

        distributorAdapter.setOnItemSelectListener(object : DistributorAdapter.OnItemSelectListener {
            override fun onItemSelection(itemSelected: CustomerItem) {
                CustomerDetailActivity.start(activity!! as Activity, getExtras(itemSelected))
            }
        })

        // Debounce search input: reload only after typing pauses for 500 ms
        requireView().findViewById<TezEditText>(R.id.searchField).afterTextChanged {
            workRunnable?.let { handler.removeCallbacks(it) }
            workRunnable = Runnable {
                // The view may be gone if the runnable fires after the fragment's view was
                // destroyed, and requireView would throw.
                if (view == null) return@Runnable
                requireView().findViewById<ContentLoadingProgressBar>(R.id.searchProgress).visibility = View.VISIBLE
                reloadDealers()
            }
            handler.postDelayed(workRunnable!!, 500)
        }
    }

    internal fun reloadDealers() {
        // Does not touch mIsPaginationCompleted, since the page-0 response recomputes it.
        mPage = 0
        fetchRemoteData(false)
    }

    private fun getExtras(itemSelected: CustomerItem): Bundle {
        // Extras for the detail screen: the customer id, the view action, the name, and a "city,
        // district" label.
        val bundle = Bundle().apply {
            putInt("customer_id", itemSelected.customerId)
            putString("action", "ACTION_VIEW_SUB_DEALER")
            putString("intent_extra_key_1", itemSelected.customerName)
            putString("intent_extra_key_2", itemSelected.city + ", " + itemSelected.district)
        }
        return bundle
    }

    override fun onClick(view: View) {
        when (view.id) {
            R.id.addDistributor -> {
                AddSubDealerActivity.startActivityResult(this, activity!! as Activity, getExtras())
            }

            // Shows the lookup state again but keeps the current mPage, so it retries the page
            // that failed.
            R.id.reload -> fetchRemoteData(true)
        }
    }

    private fun getExtras(): Bundle {
        val bundle = Bundle().apply {
            putString("action", "action_edit")
        }
        return bundle
    }

    override fun onDestroy() {
        super.onDestroy()
        viewModel.onDestroy(this)
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Only a successful return from the add screen refreshes the list from page 0.
        if (requestCode == 100 && resultCode == Activity.RESULT_OK) {
            reloadDealers()
        }
    }

    companion object {
        fun newInstance(): SubDealerFragment {
            return SubDealerFragment()
        }
    }
}
