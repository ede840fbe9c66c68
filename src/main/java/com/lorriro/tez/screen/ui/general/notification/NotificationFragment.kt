/*
 * Shows notifications in a paged list that loads more as the user scrolls. The first load, the
 * refresh button, pull-to-refresh and picking a filter all reset mPage to 0 and call
 * NotificationViewModel.getNotifications with the current page and filter key. A scroll listener
 * asks for the next page once the last item is visible, provided no request is in flight and the
 * last page has not been reached. The response observer replaces the list on page 0 and appends to
 * it otherwise. mIsRequestOnWay, mIsPaginationCompleted and mPage are shared between the listener,
 * the fetch method and the observers. The view model must exist (from onCreate) before
 * onViewCreated registers observers and fetches.
 */
package com.lorriro.tez.screen.ui.general.notification

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import androidx.appcompat.app.AlertDialog
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProviders
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.lorriro.tez.R
import com.lorriro.tez.adapter.NotificationAdapter
import com.lorriro.tez.adapter.itemSize
import com.lorriro.tez.screen.base.TezFragment
import com.lorriro.tez.util.toast

import kotlinx.android.synthetic.main.notification_fragment.view.*

class NotificationFragment : TezFragment(), View.OnClickListener {

    companion object {
        private const val FILTER_KEY_BEAT_PLAN = "BEAT_PLAN"
        private const val FILTER_KEY_MEETING = "MEETING"

        fun newInstance(): NotificationFragment {
            return NotificationFragment()
        }
    }

    //Data Members
    private var mLastVisibleItem = 0
    // The item count and last visible position are refreshed on every scroll event.
    private var mTotalItemCount = 0
    // Starts true so scroll events before the first response cannot trigger a page load.
    private var mIsRequestOnWay = true
    // Set when a page returns fewer than 10 items, which stops further loading on scroll.
    private var mIsPaginationCompleted = false
    // Counts pages received; 0 means the next response replaces the list instead of appending.
    private var mPage = 0
    // Empty string for the default filter choice; otherwise one of the companion keys.
    private var mFilterKey = ""

    private lateinit var viewModel: NotificationViewModel

    private lateinit var notificationAdapter: NotificationAdapter

    override fun onClick(view: View?) {
        when (view!!.id) {
            // Refresh Button
            R.id.lookUpButton -> {
                // Resetting to page 0 makes the next response clear the list before adding items.
                mPage = 0
                fetchRemoteData(true)
            }
        }
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        return inflater.inflate(
            R.layout.notification_fragment,
            container,
            false
        )
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        viewModel = ViewModelProviders.of(this).get(NotificationViewModel::class.java)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // The adapter starts empty; the observer fills it.
        notificationAdapter = NotificationAdapter(context!!, ArrayList())
        requireView().notificationList.adapter = notificationAdapter

        registerListeners()
        setUpLoadMoreListener()
        registerObservables()

        fetchRemoteData(true)
    }

    private fun registerListeners() {
        requireView().lookUpButton.setOnClickListener(this)

        requireView().swipeRefreshLayout.setColorSchemeResources(R.color.colorAmber400)
        // Passes false, so startLookUp is not called; the swipe spinner is stopped later by
        // resetLoadMoreStatus.
        requireView().swipeRefreshLayout.setOnRefreshListener {
            mPage = 0
            fetchRemoteData(false)
        }
    }

    private fun setUpLoadMoreListener() {
        // The cast requires the list's layout manager to be a LinearLayoutManager.
        val mLayoutManager =
            requireView().notificationList.layoutManager as LinearLayoutManager
        requireView().notificationList.addOnScrollListener(object :
            RecyclerView.OnScrollListener() {
            override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
                super.onScrolled(recyclerView, dx, dy)
                mTotalItemCount = mLayoutManager.itemCount
                mLastVisibleItem = mLayoutManager.findLastVisibleItemPosition()

                if (!mIsRequestOnWay) {
                    // Example: 10 items with last visible position 9 gives 10 <= 10, so the next
                    // page is requested.
                    if (!mIsPaginationCompleted &&
                        mTotalItemCount <= mLastVisibleItem + 1
                    ) {
                        fetchRemoteData(init = false)
                        startOrQuitContentLoadingIndicator(true)
                    }
                }
            }
        })
    }

    private fun startOrQuitContentLoadingIndicator(started: Boolean) {
        // The loading row is only toggled when the list already has items.
        if (notificationAdapter.itemSize != 0) {
            notificationAdapter.setIsLoadingAdded(started)
        }
    }

    private fun resetLoadMoreStatus() {
        requireView().swipeRefreshLayout.isRefreshing = false
        startOrQuitContentLoadingIndicator(false)
        // Clearing the flag lets the scroll listener request the next page again.
        mIsRequestOnWay = false
    }

    private fun fetchRemoteData(init: Boolean) {
        if (init) startLookUp()
        // Set before the call so scrolling cannot start a second request for the same page.
        mIsRequestOnWay = true

        viewModel.getNotifications(mPage, mFilterKey)
    }

    private fun registerObservables() {
        viewModel.prospectResponse.observe(viewLifecycleOwner, Observer { response ->
            if (mPage == 0) {
                notificationAdapter.clear()
            }
            // Incremented before the checks below, so mPage equal to 1 means the first page just
            // replaced the list.
            mPage++
            mIsPaginationCompleted = response.size < 10
            resetLoadMoreStatus()
            notificationAdapter.addItems(response)

            // An empty list after adding (for example, an empty first page) shows the no-items
            // message.
            if (notificationAdapter.itemSize == 0) {
                showLookUpMessage(getString(R.string.label_no_items), false)
            } else {
                lookUpCompleted()
                // Scrolls to the top only when the response replaced the list.
                if (mPage == 1) requireView().notificationList.scrollToPosition(0)
            }
        })

        viewModel.prospectError.observe(viewLifecycleOwner, Observer { error ->
            resetLoadMoreStatus()
            // On the first page the message takes the place of the list; on later pages a toast
            // leaves the loaded items in view.
            if (mPage == 0) {
                showLookUpMessage(error.message, true)
            } else {
                activity?.toast(error.message)
            }
        })
    }

    fun onActionEndPerformed() {
        // The index of the picked entry is mapped by getFilterKey: 1 and 2 give the named keys,
        // and any other index gives "".
        val filter = resources.getStringArray(R.array.notification_filter)
        val builder = AlertDialog.Builder(context!!)
        builder.setTitle(R.string.label_filter_notification_title)
        builder.setItems(filter) { _, which ->
            mPage = 0
            mFilterKey = getFilterKey(which)
            fetchRemoteData(true)
        }
        builder.show()
    }

    private fun getFilterKey(which: Int): String = when(which){
        1 -> FILTER_KEY_BEAT_PLAN
        2 -> FILTER_KEY_MEETING
        else -> ""
    }

}
