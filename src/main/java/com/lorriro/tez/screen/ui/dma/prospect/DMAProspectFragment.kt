/*
 * Shows a searchable, paged list of prospects that DMAProspectViewModel supplies, in a
 * RecyclerView. fetchRemoteData sends the current page number and the search text to the view
 * model. The prospectResponse observer replaces the list on page 0, appends on later pages and
 * advances mPage. A scroll listener asks for the next page when the end of the list is reached.
 * The lookup button, the debounced search field, swipe-to-refresh and a successful add-prospect
 * result all restart from page 0, so they share mPage, mIsRequestOnWay and mIsPaginationCompleted
 * with the scroll path.
 */
package com.lorriro.tez.screen.ui.dma.prospect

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
import com.lorriro.tez.adapter.ProspectAdapter
import com.lorriro.tez.model.ProspectBusinessItem
import com.lorriro.tez.screen.activity.dma.DMAAddProspectActivity
import com.lorriro.tez.screen.activity.general.NewOrderActivity
import com.lorriro.tez.screen.base.TezFragment
import com.lorriro.tez.util.afterTextChanged
import com.lorriro.tez.util.toast
import com.lorriro.tez.widget.TezButton
import com.lorriro.tez.widget.TezEditText

class DMAProspectFragment : TezFragment(), View.OnClickListener {
    private lateinit var businessViewModelDMA: DMAProspectViewModel
    /**
     * Starts true so scrolling cannot ask for a page before the first response. Only
     * resetLoadMoreStatus clears it, on success or error.
     */
    private var mIsRequestOnWay: Boolean = true
    /**
     * Set when a page comes back with fewer than 10 items, which stops scroll loading until a new
     * page-0 response arrives.
     */
    private var mIsPaginationCompleted: Boolean = false
    private var mTotalItemCount = 0
    private var mLastVisibleItem = 0
    /**
     * Holds the next page to request. It is 0 before any response and again after each restart,
     * and 0 makes the next response replace the list.
     */
    private var mPage = 0

    private lateinit var prospectAdapter: ProspectAdapter
    /**
     * Keeps the pending search reload so the next text change can cancel it.
     */
    var workRunnable: Runnable? = null
    var handler: Handler = Handler(Looper.getMainLooper())

    override fun onClick(view: View?) {
        when (view!!.id) {
            R.id.lookUpButton -> {
                // Page 0 makes the observer clear the adapter before adding the new results.
                mPage = 0
                fetchRemoteData(true)
            }
        }
    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? =
        inflater.inflate(R.layout.dma_prospect_fragment, container, false)

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        businessViewModelDMA =
            ViewModelProviders.of(this).get(DMAProspectViewModel::class.java)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // The adapter starts empty. setUpLoadMoreListener casts this list's layout manager to
        // LinearLayoutManager, so the layout must provide one.
        prospectAdapter = ProspectAdapter(context!!, ArrayList())
        requireView().findViewById<RecyclerView>(R.id.distributorList).adapter = prospectAdapter
        registerListeners()
        registerObservables()
        setUpLoadMoreListener()
        // The first load is an init load, so it also runs startLookUp.
        fetchRemoteData(true)
    }

    private fun setUpLoadMoreListener() {
        val layoutManager =
            requireView().findViewById<RecyclerView>(R.id.distributorList).layoutManager as LinearLayoutManager
        requireView().findViewById<RecyclerView>(R.id.distributorList)
            .addOnScrollListener(object : RecyclerView.OnScrollListener() {
                override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
                    super.onScrolled(recyclerView, dx, dy)
                    // With 20 items and the last visible position 19, the check below gives 20 <=
                    // 20 and loads.
                    mTotalItemCount = layoutManager.itemCount
                    mLastVisibleItem = layoutManager.findLastVisibleItemPosition()

                    // Load the next page once the last item becomes visible
                    if (!mIsRequestOnWay && !mIsPaginationCompleted && mTotalItemCount <= mLastVisibleItem + 1) {
                        fetchRemoteData(false)
                        // This adds a loading footer, but only when the list already has items.
                        startOrQuitContentLoadingIndicator(true)
                    }
                }
            })
    }

    private fun startOrQuitContentLoadingIndicator(start: Boolean) {
        if (prospectAdapter.getProspectSize() != 0)
            prospectAdapter.setIsLoadingAdded(start)
    }

    private fun resetLoadMoreStatus() {
        requireView().findViewById<SwipeRefreshLayout>(R.id.swipeRefreshLayout).isRefreshing = false
        requireView().findViewById<ContentLoadingProgressBar>(R.id.searchProgress).visibility = View.GONE
        startOrQuitContentLoadingIndicator(false)
        // Clearing the flag lets the scroll listener ask for more pages again.
        mIsRequestOnWay = false
    }

    private fun fetchRemoteData(init: Boolean) {
        if (init)
            // Only the first load and the lookup button pass true. Search, refresh and result
            // reloads skip startLookUp.
            startLookUp()
        // Set before the call so further scroll events do not send a duplicate request.
        mIsRequestOnWay = true
        businessViewModelDMA.getProspects(
            mPage,
            requireView().findViewById<TezEditText>(R.id.searchField).text.toString()
        )
    }

    private fun registerObservables() {
        businessViewModelDMA.prospectResponse.observe(viewLifecycleOwner, Observer {
            if (mPage == 0) {
                prospectAdapter.clear()
            }
            // On error the page is not advanced, so the next scroll asks for the same page again.
            mPage++
            mIsPaginationCompleted = it.size < 10
            resetLoadMoreStatus()
            prospectAdapter.addProspects(it)
            // The list is checked after the items are appended, so an empty first page shows the
            // no-items message.
            if (prospectAdapter.getProspectSize() == 0) {
                showLookUpMessage(getString(R.string.label_no_items), false)
            } else {
                lookUpCompleted()
            }
        })

        businessViewModelDMA.prospectError.observe(viewLifecycleOwner, Observer {
            resetLoadMoreStatus()
            // An error on the first page replaces the list with a message. Errors on later pages
            // only show a toast and keep the loaded rows.
            if (mPage == 0) showLookUpMessage(it.message, true) else activity?.toast(it.message)
        })
    }

    private fun registerListeners() {
        requireView().findViewById<FloatingActionButton>(R.id.addDistributor).setOnClickListener {
            // Opened for a result. onActivityResult reloads the list when request code 100 returns
            // RESULT_OK.
            DMAAddProspectActivity.startActivityResult(this, activity!!, getExtras())
        }
        prospectAdapter.setOnItemSelectListener(object : ProspectAdapter.OnItemSelectListener {
            override fun onItemClick(itemSelected: ProspectBusinessItem) {
                // A row tap opens the prospect in view mode. onItemSelection opens a new order
                // with the edit extras instead.
                DMAAddProspectActivity.start(
                    activity!!,
                    getExtrasView(itemSelected)
                )
            }

            override fun onItemSelection(itemSelected: ProspectBusinessItem) {
                NewOrderActivity.start(activity!!, getExtras(itemSelected))
            }

        })
        requireView().findViewById<TezButton>(R.id.lookUpButton).setOnClickListener(this)
        // Debounce search input: reload only after typing pauses for 500 ms
        requireView().findViewById<TezEditText>(R.id.searchField).afterTextChanged {
            if (workRunnable != null) {
                // Cancelling the earlier runnable means only the last edit within 500 ms triggers
                // a reload.
                handler.removeCallbacks(workRunnable!!)
            }
            workRunnable = Runnable {
                // The delayed runnable may run after the view is destroyed. The check keeps
                // requireView from throwing.
                if (view == null) return@Runnable
                requireView().findViewById<ContentLoadingProgressBar>(R.id.searchProgress).visibility =
                    View.VISIBLE
                reloadProspects()
            }
            handler.postDelayed(workRunnable!!, 500)
        }
        requireView().findViewById<SwipeRefreshLayout>(R.id.swipeRefreshLayout)
            .setColorSchemeResources(R.color.colorAmber400)

        requireView().findViewById<SwipeRefreshLayout>(R.id.swipeRefreshLayout)
            .setOnRefreshListener {
                reloadProspects()
            }
    }

    fun reloadProspects() {
        // The reload keeps the current search text but restarts at page 0, so the response
        // replaces the list.
        mPage = 0
        fetchRemoteData(false)
    }

    private fun getExtras(itemSelected: ProspectBusinessItem): Bundle {
        val bundle = Bundle()
        bundle.putInt(
            "customer_id",
            itemSelected.prospectId.toInt()
        )
        bundle.putString(
            "action",
            "action_edit"
        )
        bundle.putString(
            "action_source", "ACTION_DMA_PROSPECT_TO_OPPORTUNITY_CONVERT"
        )
        bundle.putString(
            "intent_extra_key_1",
            itemSelected.name
        )
        bundle.putString(
            "intent_extra_key_2",
            (itemSelected.city ?: itemSelected.salesDistrict) + ", " + itemSelected.state
        )
        return bundle
    }

    private fun getExtras(): Bundle {
        val bundle = Bundle()
        bundle.putString(
            "action",
            "action_edit"
        )
        return bundle
    }

    private fun getExtrasView(itemSelected: ProspectBusinessItem): Bundle {
        val bundle = Bundle()
        bundle.putString(
            "action",
            "action_view"
        )
        bundle.putString(
            "intent_extra_key_1",
            itemSelected.prospectId
        )
        return bundle
    }

    override fun onDestroy() {
        super.onDestroy()
        // The view model gets the fragment when it is destroyed.
        businessViewModelDMA.onDestroy(this)
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Any other request code, or a cancelled result, leaves the list as it is.
        if (requestCode == 100 && resultCode == Activity.RESULT_OK)
            reloadProspects()
    }


    companion object {
        fun newInstance(): DMAProspectFragment {
            val fragment = DMAProspectFragment()
            return fragment
        }
    }

}
