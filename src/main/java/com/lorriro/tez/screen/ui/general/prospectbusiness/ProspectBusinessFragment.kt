/*
 * Shows a searchable, paginated list of prospects in a RecyclerView, asking
 * ProspectBusinessViewModel for pages and appending each page its LiveData emits. Paging state is
 * shared through mPage, mIsRequestOnWay and mIsPaginationCompleted: every fetch sets the in-flight
 * flag, every response or error clears it, and a response advances mPage, with page 0 clearing the
 * list first. Scrolling to the last item loads the next page. The look-up button, a debounced text
 * change and an OK result for request code 100 each restart from page 0. Tapping an item opens
 * either a convert screen or a detail screen, with a bundle built from that item.
 */
package com.lorriro.tez.screen.ui.general.prospectbusiness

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
import com.lorriro.tez.adapter.ProspectAdapter
import com.lorriro.tez.adapter.prospectSize
import com.lorriro.tez.data.response.Error
import com.lorriro.tez.model.ProspectBusinessItem
import com.lorriro.tez.screen.activity.general.AddProspectActivity
import com.lorriro.tez.screen.activity.general.CustomerDetailActivity
import com.lorriro.tez.screen.activity.general.ProspectConvertActivity
import com.lorriro.tez.screen.base.TezFragment
import com.lorriro.tez.util.afterTextChanged
import com.lorriro.tez.util.toast
import com.lorriro.tez.widget.TezButton
import com.lorriro.tez.widget.TezEditText

class ProspectBusinessFragment : TezFragment(), View.OnClickListener {

    /**
     * Index of the next page to request; while it is 0, the next response replaces the list
     * instead of extending it.
     */
    private var mPage = 0

    /**
     * Set when a page returns fewer than 10 items, which blocks further scroll-triggered loads
     * until a later response resets it.
     */
    private var mIsPaginationCompleted = false

    /**
     * Starts true so that scroll events cannot request a page before the first response or error
     * clears it.
     */
    private var mIsRequestOnWay = true

    private var mTotalItemCount: Int = 0

    private var mLastVisibleItem: Int = 0

    companion object {

        fun newInstance(): ProspectBusinessFragment {
            return ProspectBusinessFragment()
        }
    }

    private lateinit var businessViewModel: ProspectBusinessViewModel
    private lateinit var prospectAdapter: ProspectAdapter
    private var handler: Handler = Handler(Looper.getMainLooper())
    /**
     * The pending debounced search, kept so that a newer keystroke or onDestroyView can cancel it.
     */
    private var workRunnable: Runnable? = null

    override fun onClick(v: View?) {
        // Resets to the first page so the response clears the list before the new results are
        // added.
        if (v!!.id == R.id.lookUpButton) {
            mPage = 0
            fetchRemoteData(true)
        }
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.prospect_business_fragment, container, false)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        businessViewModel = ViewModelProviders.of(this)[ProspectBusinessViewModel::class.java]
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        prospectAdapter = ProspectAdapter(context!!, ArrayList())
        requireView().findViewById<RecyclerView>(R.id.distributorList).adapter = prospectAdapter
        // The adapter must be created before registerListeners runs, because that method attaches
        // the adapter's item listener.
        registerListeners()
        registerObservables()
        setUpLoadMoreListener()
        fetchRemoteData(true)
    }

    private fun setUpLoadMoreListener() {
        val layoutManager =
            requireView().findViewById<RecyclerView>(R.id.distributorList).layoutManager as LinearLayoutManager
        requireView().findViewById<RecyclerView>(R.id.distributorList)
            .addOnScrollListener(object : RecyclerView.OnScrollListener() {
                override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
                    super.onScrolled(recyclerView, dx, dy)
                    mTotalItemCount = layoutManager.itemCount
                    mLastVisibleItem = layoutManager.findLastVisibleItemPosition()

                    // Loads only when no request is in flight, more pages remain and the last item
                    // is visible; for example, with 20 items and last visible position 19, the
                    // check 20 <= 20 passes.
                    if (!mIsRequestOnWay && !mIsPaginationCompleted && mTotalItemCount <= (mLastVisibleItem + 1)) {
                        fetchRemoteData(false)
                        startOrQuitContentLoadingIndicator(true)
                    }
                }
            })
    }

    private fun startOrQuitContentLoadingIndicator(add: Boolean) {
        // setIsLoadingAdded is not called while the adapter holds no prospects, so an empty list
        // gets no loading row.
        if (prospectAdapter.prospectSize != 0) {
            prospectAdapter.setIsLoadingAdded(add)
        }
    }

    /**
     * Shared by the success and error observers. It removes the loading row, hides the progress
     * bar shown by the debounced search and allows the next scroll load.
     */
    private fun resetLoadMoreStatus() {
        startOrQuitContentLoadingIndicator(false);
        val progressBar = requireView().findViewById<ContentLoadingProgressBar>(R.id.searchProgress)
        progressBar.visibility = View.GONE
        mIsRequestOnWay = false
    }

    private fun fetchRemoteData(firstTime: Boolean) {
        // Only full look-ups call startLookUp; scroll paging and debounced reloads skip it.
        if (firstTime) {
            startLookUp()
        }
        mIsRequestOnWay = true
        val searchField = requireView().findViewById<TezEditText>(R.id.searchField)
        // Requests page mPage filtered by the current search text, always passing 1 as the second
        // argument.
        businessViewModel.getProspects(mPage, 1, searchField.text.toString())
    }

    private fun registerObservables() {
        businessViewModel.prospectResponse.observe(
            viewLifecycleOwner,
            Observer { prospectBusinessItems ->
                if (mPage == 0) {
                    prospectAdapter.clear()
                }
                // mPage advances on every response, so the next scroll load asks for the following
                // page; a page of 7 items, for example, sets the completed flag.
                mPage++
                mIsPaginationCompleted = prospectBusinessItems.size < 10

                resetLoadMoreStatus()
                prospectAdapter.addProspects(prospectBusinessItems)
                // Checked after adding the page, so the no-items message appears only when the
                // whole list is empty.
                if (prospectAdapter.prospectSize == 0) {
                    showLookUpMessage(getString(R.string.label_no_items), false)
                } else {
                    lookUpCompleted()
                }
            })

        businessViewModel.prospectError.observe(viewLifecycleOwner,
            Observer<Error> { error ->
                resetLoadMoreStatus()

                // mPage is still 0 only if no page has arrived since the last reset. Such an error
                // replaces the list area with a message, while errors on later pages are toasted
                // and the loaded rows stay.
                if (mPage == 0) {
                    showLookUpMessage(error.message, true)
                } else activity?.toast(error.message)
            })
    }

    private fun registerListeners() {
        requireView().findViewById<FloatingActionButton>(R.id.addDistributor)
            .setOnClickListener {

                // Opens the add screen for a result, passing the edit-action bundle built by
                // getExtras().
                AddProspectActivity.startActivityResult(
                    this,
                    requireActivity(),
                    getExtras()
                )
            }

        prospectAdapter.setOnItemSelectListener(object : ProspectAdapter.OnItemSelectListener {
            override fun onItemSelection(itemSelected: ProspectBusinessItem) {
                ProspectConvertActivity.start(requireActivity(), getExtras(itemSelected))
            }

            override fun onItemClick(itemSelected: ProspectBusinessItem) {
                CustomerDetailActivity.start(requireActivity(), getExtras(itemSelected))
            }
        })

        requireView().findViewById<TezButton>(R.id.lookUpButton).setOnClickListener(this)

        val textField = requireView().findViewById<TezEditText>(R.id.searchField)

        // Debounce search input: reload only after typing pauses
        textField.afterTextChanged { s ->
            workRunnable?.let {
                // Each keystroke cancels the previously scheduled search, so only the last change
                // within 500 ms fires.
                handler.removeCallbacks(it)
            }
            // Shows the search progress bar and reloads from page 0; resetLoadMoreStatus hides the
            // bar again when the response or error arrives.
            workRunnable = Runnable {
                val progressBar =
                    requireView().findViewById<ContentLoadingProgressBar>(R.id.searchProgress)
                progressBar.visibility = View.VISIBLE
                reloadProspects()
            }
            handler.postDelayed(workRunnable!!, 500)
        }
    }

    internal fun reloadProspects() {
        mPage = 0
        fetchRemoteData(false)
    }

    /**
     * Packs the item's id, its name and a "city, state" string together with the view-prospect
     * action.
     */
    private fun getExtras(item: ProspectBusinessItem): Bundle {
        return Bundle().apply {
            putInt("customer_id", item.prospectId.toInt())
            putString("action", "ACTION_VIEW_PROSPECT")
            putString("intent_extra_key_1", item.name)
            putString("intent_extra_key_2", "${item.city}, ${item.state}")
        }
    }

    private fun getExtras(): Bundle {
        return Bundle().apply {
            putString("action", "action_edit")
            putInt("source_prospect_type", 1)
        }
    }

    override fun onDestroyView() {
        // Removes a pending search so its runnable cannot call requireView after the view is gone,
        // where it would throw.
        workRunnable?.let { handler.removeCallbacks(it) }
        super.onDestroyView()
    }

    override fun onDestroy() {
        super.onDestroy()
        businessViewModel.onDestroy(this)
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)

        // A successful result for request code 100 refreshes the list from page 0.
        if (requestCode == 100 && resultCode == Activity.RESULT_OK) {
            reloadProspects()
        }
    }
}
