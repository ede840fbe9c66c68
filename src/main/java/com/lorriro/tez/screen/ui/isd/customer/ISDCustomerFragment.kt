/*
 * Shows a paged, searchable list of ISD customers in a RecyclerView and opens
 * ISDAddCustomerActivity to add or view one. Every load goes through fetchRemoteData, which asks
 * ISDCustomerViewModel for page mPage with the current search text; results and errors come back
 * through the view model's two LiveData observers. mPage, mIsRequestOnWay and
 * mIsPaginationCompleted are shared by the scroll listener, the observers and the refresh, search
 * and look-up triggers: resetting mPage to 0 makes the next response replace the list, while the
 * scroll listener asks for the next page only when no request is pending and the last page was
 * full. The view model must exist before onViewCreated, so it is created in onCreate.
 */
package com.lorriro.tez.screen.ui.isd.customer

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
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import com.google.android.material.floatingactionbutton.FloatingActionButton
import com.lorriro.tez.R
import com.lorriro.tez.adapter.ISDCustomerAdapter
import com.lorriro.tez.adapter.customerSize
import com.lorriro.tez.adapter.isLoadingAdded
import com.lorriro.tez.model.CustomerItem
import com.lorriro.tez.screen.activity.isd.ISDAddCustomerActivity
import com.lorriro.tez.screen.base.TezFragment
import com.lorriro.tez.util.afterTextChanged
import com.lorriro.tez.util.toast
import com.lorriro.tez.widget.TezButton
import com.lorriro.tez.widget.TezEditText

class ISDCustomerFragment : TezFragment(), View.OnClickListener {
    /**
     * ViewModel that loads the ISD customer list
     */
    private lateinit var viewModelISD: ISDCustomerViewModel
    /**
     * Created in onViewCreated with an empty list; registerListeners needs it already set to
     * attach the item listener.
     */
    private lateinit var distributorAdapter: ISDCustomerAdapter
    /**
     * Refreshed from the layout manager on every scroll event and read only inside that listener.
     */
    private var mLastVisibleItem: Int = 0
    private var mTotalItemCount: Int = 0
    /**
     * Set when a response has fewer than COUNT_PER_PAGE items, after which scrolling stops
     * requesting pages; every response recomputes it, so a reload from page 0 clears it again.
     */
    private var mIsPaginationCompleted = false
    /**
     * Count of pages received since the last reset, used as the index of the next request; the
     * response observer increments it and only a page-0 response clears the adapter.
     */
    private var mPage = 0

    companion object {
        fun newInstance() = ISDCustomerFragment()
    }


    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.dma_customer_fragment, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        distributorAdapter = ISDCustomerAdapter(context!!, arrayListOf())
        requireView().findViewById<RecyclerView>(R.id.distributorList).adapter = distributorAdapter
        registerListeners()
        registerObservables()
        setUpLoadMoreListener()
        // Initial load of page 0 with whatever text the search field holds, calling startLookUp
        // first.
        fetchRemoteData(true)
    }

    // method for pagination feature
    private fun setUpLoadMoreListener() {
        // The cast throws ClassCastException if the list has no LinearLayoutManager set.
        val layoutManager: LinearLayoutManager = requireView().findViewById<RecyclerView>(R.id.distributorList).layoutManager as LinearLayoutManager
        requireView().findViewById<RecyclerView>(R.id.distributorList).addOnScrollListener(object : RecyclerView.OnScrollListener() {
            override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
                super.onScrolled(recyclerView, dx, dy)


                mTotalItemCount = layoutManager.itemCount
                mLastVisibleItem = layoutManager.findLastVisibleItemPosition()

                if (!mIsRequestOnWay && !mIsPaginationCompleted) {
                    // True once the last item is on screen, e.g. 10 items with position 9 visible
                    // gives 10 <= 10; the flag is set right after the call so further scroll
                    // events wait for the response.
                    if (mTotalItemCount <= mLastVisibleItem + 1) {

                        fetchRemoteData(false)
                        mIsRequestOnWay = true
                        startOrQuitContentLoadingIndicator(true)
                    }
                }
            }
        })
    }

    /**
     * Toggles the adapter's loading row only when it already holds customers; while the list is
     * empty the flag is left untouched.
     */
    private fun startOrQuitContentLoadingIndicator(start: Boolean) {
        if (distributorAdapter.customerSize != 0) {
            distributorAdapter.isLoadingAdded = start
        }
    }

    private fun registerObservables() {

        viewModelISD.customerResponse.observe(viewLifecycleOwner, object : Observer<List<CustomerItem>> {
            override fun onChanged(it: List<CustomerItem>?) {
                // A page-0 response replaces the list; later pages are appended.
                if (mPage == 0) {
                    distributorAdapter.clear()
                }
                mPage++
                mIsPaginationCompleted = it!!.size < ISDCustomerViewModel.COUNT_PER_PAGE
                resetLoadMoreStatus()
                distributorAdapter.addDealers(it)

                // Checked after appending, so the empty message appears only when the whole list,
                // not just this page, is empty.
                if (distributorAdapter.customerSize == 0) {
                    showLookUpMessage(getString(R.string.label_no_items), false)
                } else {
                    lookUpCompleted()
                }
            }
        })


        viewModelISD.customerError.observe(viewLifecycleOwner, object : Observer<com.lorriro.tez.data.response.Error> {
            override fun onChanged(it: com.lorriro.tez.data.response.Error?) {
                resetLoadMoreStatus()
                // A failed first page replaces the list area with the error message; a failed
                // later page keeps the loaded items and only shows a toast. mPage is not
                // incremented, so the next scroll retries the same page.
                if (mPage == 0) {
                    showLookUpMessage(it!!.message, true)
                } else {
                    activity?.toast(it!!.message)
                }
            }
        })
    }

    /**
     * Ends every loading state: the swipe refresh spinner, the list loading row, the search
     * progress bar and the pending-request flag that gates the scroll listener.
     */
    private fun resetLoadMoreStatus() {
        requireView().findViewById<SwipeRefreshLayout>(R.id.swipeRefreshLayout).setRefreshing(false)
        startOrQuitContentLoadingIndicator(false)
        requireView().findViewById<ContentLoadingProgressBar>(R.id.searchProgress).visibility = View.GONE
        mIsRequestOnWay = false
    }

    /**
     * Starts true, so scrolling cannot request a page until the first response or error has reset
     * it.
     */
    private var mIsRequestOnWay: Boolean = true
    private fun fetchRemoteData(init: Boolean) {
        if (init) startLookUp()


        // Reads the search text at call time, so later pages follow whatever the field holds then;
        // the view model drops any earlier request still running.
        viewModelISD.getCustomerList(mPage, "${requireView().findViewById<TezEditText>(R.id.searchField).text}")
    }

    /**
     * Pending debounced search, kept so the next keystroke and onDestroyView can cancel it.
     */
    internal var workRunnable: Runnable? = null
    internal var handler = Handler(Looper.getMainLooper())

    private fun registerListeners() {
        requireView().findViewById<TezButton>(R.id.lookUpButton).setOnClickListener(this)

        requireView().findViewById<FloatingActionButton>(R.id.addDistributor).setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                ISDAddCustomerActivity.startActivityForResult(this@ISDCustomerFragment, this@ISDCustomerFragment.activity!!, getExtras())
            }
        })


        distributorAdapter.setOnItemSelectListener(object : ISDCustomerAdapter.OnItemSelectListener {
            override fun onItemSelection(itemSelected: CustomerItem) {
                ISDAddCustomerActivity.startActivityForResult(this@ISDCustomerFragment, this@ISDCustomerFragment.activity!!, getExtrasView(itemSelected))
            }
        })

        requireView().findViewById<TezEditText>(R.id.searchField).afterTextChanged {
            // Each change cancels the pending reload and schedules a new one, so only text left
            // unchanged for 500 ms triggers a request from page 0.
            workRunnable?.let { handler.removeCallbacks(it) }

            workRunnable = Runnable {
                requireView().findViewById<ContentLoadingProgressBar>(R.id.searchProgress).visibility = View.VISIBLE
                reloadProspects()
            }
            handler.postDelayed(workRunnable!!, 500 /*delay*/)
        }

        requireView().findViewById<SwipeRefreshLayout>(R.id.swipeRefreshLayout)
            .setColorSchemeResources(R.color.colorAmber400)

        requireView().findViewById<SwipeRefreshLayout>(R.id.swipeRefreshLayout).setOnRefreshListener(object : SwipeRefreshLayout.OnRefreshListener {
            override fun onRefresh() {
                // Restarts from page 0 without startLookUp; resetLoadMoreStatus stops the refresh
                // spinner once the response or error arrives.
                mPage = 0
                fetchRemoteData(false)

            }
        })

    }

    /**
     * Restarts the list from page 0 with the current search text; used by the debounced search and
     * after a successful return from the add screen.
     */
    internal fun reloadProspects() {
        mPage = 0
        fetchRemoteData(false)
    }

    /**
     * Extras for the add button: action_edit with no customer id.
     */
    private fun getExtras(): Bundle {
        return Bundle().apply {
            putString("action", "action_edit")
        }
    }

    /**
     * Extras for tapping a row: action_view plus the customer's customerId under
     * intent_extra_key_1.
     */
    private fun getExtrasView(itemSelected: CustomerItem): Bundle {
        return Bundle().apply {
            putString("action", "action_view")
            putInt("intent_extra_key_1", itemSelected.customerId)
        }
    }

    override fun onClick(v: View?) {
        when (v?.id) {
            R.id.lookUpButton -> {
                // Resets mPage, so the current search text is queried from the first page.
                mPage = 0
                fetchRemoteData(true)
            }
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        viewModelISD = ViewModelProviders.of(this).get(ISDCustomerViewModel::class.java)
    }

    override fun onDestroyView() {
        // Cancels a pending search, since its runnable calls requireView, which throws once the
        // view is gone.
        workRunnable?.let { handler.removeCallbacks(it) }
        super.onDestroyView()
    }

    override fun onDestroy() {
        super.onDestroy()
        // Observers follow the view's lifecycle; this releases what the view model still holds
        // for the fragment.
        viewModelISD.onDestroy(this)
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)

        when (requestCode) {
            // Only request code 100 with RESULT_OK reloads the list; other results are ignored.
            100 -> {
                when (resultCode) {
                    Activity.RESULT_OK -> {
                        reloadProspects()
                    }
                }
            }
        }
    }


}
