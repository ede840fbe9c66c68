/*
 * Shows a paginated, searchable list of type 2 prospects and opens the add, detail and convert
 * screens from it. Requests go through ProspectBusinessViewModel, and its LiveData results drive
 * the page counter, the adapter contents and the loading state. mPage and mIsRequestOnWay are
 * shared state that the scroll listener, search debounce, look-up button and observers all read or
 * reset. Every reload sets mPage to 0 first, so the next response clears the list instead of
 * appending to it.
 */
package com.lorriro.tez.screen.ui.general.prospectbusiness

import android.app.Activity.RESULT_OK
import android.content.Intent
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProviders
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.lorriro.tez.R
import com.lorriro.tez.adapter.ProspectAdapter
import com.lorriro.tez.adapter.prospectSize
import com.lorriro.tez.model.ProspectBusinessItem
import com.lorriro.tez.screen.activity.general.AddProspectActivity
import com.lorriro.tez.screen.activity.general.CustomerDetailActivity
import com.lorriro.tez.screen.activity.general.ProspectConvertActivity
import com.lorriro.tez.screen.base.TezFragment
import com.lorriro.tez.util.afterTextChanged
import com.lorriro.tez.util.toast
import kotlinx.android.synthetic.main.prospect_business_fragment.*

class ProspectCustomerFragment : TezFragment(), View.OnClickListener {


    private lateinit var businessViewModel: ProspectBusinessViewModel

    private lateinit var prospectAdapter: ProspectAdapter

    // Index of the next page to request. It grows only when a page arrives, so after a failed
    // request the same page is asked for again.
    private var mPage = 0
    private var mTotalItemCount = 0
    private var mLastVisibleItem = 0

    private var mIsPaginationCompleted = false
    // Starts true because onViewCreated sends the first request, so scrolling cannot trigger a
    // load until resetLoadMoreStatus clears the flag after the first response or error.
    private var mIsRequestOnWay: Boolean = true

    internal var workRunnable: Runnable? = null

    override fun onClick(view: View?) {
        when (view!!.id) {
            R.id.lookUpButton -> {
                mPage = 0
                fetchRemoteData(true)
            }
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.prospect_business_fragment, container, false)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        businessViewModel = ViewModelProviders.of(this).get(ProspectBusinessViewModel::class.java)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        prospectAdapter = ProspectAdapter(context!!, ArrayList())
        distributorList.adapter = prospectAdapter

        registerListeners()
        registerObservables()
        setUpLoadMoreListener()
        fetchRemoteData(true)
    }

    private fun setUpLoadMoreListener() {
        val layoutManager = distributorList.layoutManager as LinearLayoutManager
        distributorList.addOnScrollListener(object : RecyclerView.OnScrollListener() {
            override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
                super.onScrolled(recyclerView, dx, dy)
                mTotalItemCount = layoutManager.itemCount
                mLastVisibleItem = layoutManager.findLastVisibleItemPosition()
                // Loads more once the last visible row is the last bound item; for example, 10
                // items with last visible index 9 gives 10 <= 10. The request flag stops repeated
                // scroll events from sending duplicate page requests.
                if (!mIsRequestOnWay && mTotalItemCount <= (mLastVisibleItem + 1)) {
                    fetchRemoteData(false)
                    startOrQuitContentLoadingIndicator(true)
                }
            }
        })
    }

    // init true calls startLookUp before requesting and is used for the first load and the look-up
    // button, while scroll loads and debounced searches pass false.
    private fun fetchRemoteData(init: Boolean) {

        if (init) {
            startLookUp()
        }

        mIsRequestOnWay = true

        businessViewModel.getProspects(mPage, 2, searchField.text.toString())
    }


    private fun startOrQuitContentLoadingIndicator(start: Boolean) {
        // The loading footer is toggled only when the list already holds prospects, so an empty
        // list never gets a footer.
        if (prospectAdapter.prospectSize != 0) {
            prospectAdapter.setIsLoadingAdded(start)
        }
    }

    private fun resetLoadMoreStatus() {
        startOrQuitContentLoadingIndicator(false)
        searchProgress.visibility = View.GONE

        mIsRequestOnWay = false
    }

    private fun registerObservables() {

        // A page-0 response replaces the list and later pages are appended; for example, a first
        // response of 10 items leaves mPage at 1, so the next scroll load asks for page 1.
        businessViewModel.prospectResponse.observe(viewLifecycleOwner, Observer { response ->

            if (mPage == 0) {
                prospectAdapter.clear()
            }

            ++mPage
            mIsPaginationCompleted = response.size < 10

            resetLoadMoreStatus()

            prospectAdapter.addProspects(response)

            if (prospectAdapter.prospectSize == 0) {
                showLookUpMessage(getString(R.string.label_no_items), false)
            } else {
                lookUpCompleted()
            }

        })

        businessViewModel.prospectError.observe(viewLifecycleOwner, Observer { error ->

            resetLoadMoreStatus()

            // Errors on the first page replace the list area with the message, while errors when
            // loading more pages only show a toast and keep the loaded items.
            when (mPage == 0) {
                true -> showLookUpMessage(error.message, true)
                false -> activity?.run { this.toast(error.message) }
            }

        })

    }

    private fun registerListeners() {

        addDistributor.setOnClickListener {
            AddProspectActivity.startActivityResult(this, activity!!, getExtras())
        }

        prospectAdapter.setOnItemSelectListener(object : ProspectAdapter.OnItemSelectListener {
            override fun onItemClick(itemSelected: ProspectBusinessItem) {
                CustomerDetailActivity.start(activity!!, getExtras(itemSelected))
            }

            override fun onItemSelection(itemSelected: ProspectBusinessItem) {
                ProspectConvertActivity.start(activity!!,getExtras(itemSelected))
            }
        })

        lookUpButton.setOnClickListener(this)
        // Debounce search input: reload only after typing pauses for 500 ms
        searchField.afterTextChanged {
            if (workRunnable != null) {
                handler.removeCallbacks(workRunnable!!)
            }
            workRunnable = Runnable {
                searchProgress.visibility = View.VISIBLE
                reloadProspects()
            }
            handler.postDelayed(workRunnable!!, 500)
        }
    }

    // Bound to the main looper so the debounced search runnable touches views on the UI thread.
    internal var handler: Handler = Handler(Looper.getMainLooper())

    fun reloadProspects() {
        mPage = 0
        fetchRemoteData(false)
    }

    // Builds the extras for the detail and convert screens, with the prospect id as an Int under
    // customer_id and a "city, state" string built from the item.
    private fun getExtras(itemSelected: ProspectBusinessItem): Bundle {
        return Bundle().apply {
            putInt("customer_id", itemSelected.prospectId.toInt())
            putString("action","ACTION_VIEW_PROSPECT")
            putString("intent_extra_key_1", itemSelected.name)
            putString("intent_extra_key_2", itemSelected.city + ", " + itemSelected.state)
        }
    }

    private fun getExtras(): Bundle {
        return Bundle().apply {
            putString("action", "action_edit")
            putInt("source_prospect_type", 2)
        }
    }

    override fun onDestroyView() {
        // Cancels a pending debounced search so it cannot run after the view and its widgets are
        // gone.
        workRunnable?.let { handler.removeCallbacks(it) }
        super.onDestroyView()
    }

    override fun onDestroy() {
        super.onDestroy()
        businessViewModel.onDestroy(this)
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Request code 100 with RESULT_OK reloads the list from page 0.
        if(requestCode == 100 && resultCode == RESULT_OK) {
            reloadProspects()
        }
    }

    companion object {
        fun newInstance() = ProspectCustomerFragment()
    }

}
