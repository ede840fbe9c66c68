/*
 * Shows a paged, searchable list of opportunities and opens a detail screen for the one the user
 * taps. onViewCreated builds the adapter, wires the listeners and observers, then requests page 0.
 * After that, the search button, debounced typing, swipe-to-refresh and scrolling to the end all
 * go through fetchRemoteData, which asks the view model for mPage with the current search text.
 * LiveData observers receive the pages, clear the list for page 0, advance mPage and decide
 * whether more pages remain. Tapping an item stores the selection and action, then requests its
 * details; the detail observer builds extras from that stored state.
 */
package com.lorriro.tez.screen.ui.dma.opportunity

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
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import com.lorriro.tez.R
import com.lorriro.tez.adapter.OpportunityAdapter
import com.lorriro.tez.adapter.getProspectSize
import com.lorriro.tez.data.response.Error
import com.lorriro.tez.model.ProductCategoryData
import com.lorriro.tez.model.ProductGroupItem
import com.lorriro.tez.model.ProductSubCategory
import com.lorriro.tez.model.dma.Opportunity
import com.lorriro.tez.model.dma.ProspectToOpportunity
import com.lorriro.tez.screen.activity.general.NewOrderActivity
import com.lorriro.tez.screen.activity.general.ProductConfirmationActivity
import com.lorriro.tez.screen.base.TezFragment
import com.lorriro.tez.util.afterTextChanged
import com.lorriro.tez.util.toast
import kotlinx.android.synthetic.main.dma_opportunity_fragment.*

class DMAOpportunityFragment : TezFragment(), View.OnClickListener {
    private lateinit var businessViewModelDMA: DMAOpportunityViewModel
    // Set once a page with fewer than 10 items arrives; while true, the scroll listener requests
    // no further pages.
    private var mIsPaginationCompleted: Boolean = false
    // Starts true so that scrolling before the first response cannot start a second fetch;
    // resetLoadMoreStatus clears it on success and on error.
    private var mIsRequestOnWay: Boolean = true
    private var mLastVisibleItem: Int = 0
    private lateinit var prospectAdapter: OpportunityAdapter
    // Holds "action_view" or "action_edit". It decides which activity the detail response opens
    // and which product extras getExtras adds.
    private var mSelectedAction: String? = null
    private var mSelectedOpportunity: Opportunity? = null
    private var mTotalItemCount: Int = 0
    var handler: Handler = Handler(Looper.getMainLooper())
    // The next page to request: reset to 0 for a fresh search and incremented once per successful
    // response.
    var mPage = 0
    var workRunnable: Runnable? = null

    // Starts over from page 0 and, unlike typing or refresh, passes init = true so startLookUp
    // runs.
    override fun onClick(it: View?) {
        if (it!!.id == R.id.lookUpButton) {
            mPage = 0
            fetchRemoteData(true)
        }
    }

    companion object {
        fun newInstance(): DMAOpportunityFragment = DMAOpportunityFragment()
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.dma_opportunity_fragment, container, false)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Scoped to this fragment and created in onCreate, so it exists before onViewCreated
        // registers observers on it.
        businessViewModelDMA = ViewModelProviders.of(this)
            .get(DMAOpportunityViewModel::class.java)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        prospectAdapter = OpportunityAdapter(getContext()!!, ArrayList())
        distributorList.adapter = prospectAdapter
        registerListeners()
        registerObservables()
        setUpLoadMoreListener()
        mPage = 0
        fetchRemoteData(true)

    }

    private fun setUpLoadMoreListener() {
        val linearLayoutManager = distributorList.layoutManager as LinearLayoutManager
        distributorList.addOnScrollListener(object : RecyclerView.OnScrollListener() {
            // Fires the next page when the last item is visible. Example: 10 items with last
            // visible position 9 gives 10 <= 10, so a fetch starts, unless a request is pending or
            // the last page has arrived.
            override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
                super.onScrolled(recyclerView, dx, dy)
                mTotalItemCount = linearLayoutManager.itemCount
                mLastVisibleItem = linearLayoutManager.findLastVisibleItemPosition()
                if (!mIsRequestOnWay && !mIsPaginationCompleted
                    && mTotalItemCount <= mLastVisibleItem + 1
                ) {
                    fetchRemoteData(false)
                    startOrQuitContentLoadingIndicator(true)
                }
            }
        })

    }

    // The adapter's loading row is toggled only when the list has items, so an empty list never
    // shows a footer.
    private fun startOrQuitContentLoadingIndicator(status: Boolean) {
        if (prospectAdapter.getProspectSize() != 0) {
            prospectAdapter.setIsLoadingAdded(status)
        }
    }

    // Runs on both success and error, hiding all three indicators and allowing the scroll listener
    // to fetch again.
    private fun resetLoadMoreStatus() {
        swipeRefreshLayout.isRefreshing = false
        searchProgress.visibility = View.GONE
        startOrQuitContentLoadingIndicator(false)
        mIsRequestOnWay = false
    }

    // init is true only for the first load and the button; debounced search and refresh show their
    // own indicators instead.
    fun fetchRemoteData(init: Boolean) {
        if (init)
            startLookUp()
        mIsRequestOnWay = true
        businessViewModelDMA.getOpportunity(
            mPage,
            searchField.text.toString()
        )
    }

    private fun registerObservables() {
        businessViewModelDMA.opportunityResponse.observe(viewLifecycleOwner, Observer<List<Opportunity>> {
            // Page 0 is a new search, so old rows go before new ones are added. Example: a first
            // response of 10 items sets mPage to 1 and leaves pagination open; a next response of
            // 4 sets mPage to 2 and completes it.
            if (mPage == 0)
                prospectAdapter.clear()
            mPage++
            // A page with fewer than 10 items is the last one
            mIsPaginationCompleted = it.size < 10
            resetLoadMoreStatus()
            prospectAdapter.addProspects(it)
            if (prospectAdapter.getProspectSize() == 0)
                showLookUpMessage(getString(R.string.label_no_items), false)
            else lookUpCompleted()
        })
        businessViewModelDMA.opportunityError.observe(viewLifecycleOwner, Observer<Error> {
            resetLoadMoreStatus()
            // An error on the first page replaces the list with a message; on later pages the list
            // stays and only a toast shows.
            if (mPage == 0) showLookUpMessage(it.message, true)
            else activity?.run { toast(it.message) }
        })
        businessViewModelDMA.opportunityDetailResponse.observe(viewLifecycleOwner, Observer<ProspectToOpportunity> {
            hideLoading()

            // Reads the action stored by getOpportunityData when the tap happened, so a second tap
            // before this response overwrites it.
            if (mSelectedAction == "action_edit")
                NewOrderActivity.start(
                    activity!!,
                    getExtras(it)
                )
            else {
                ProductConfirmationActivity.start(
                    activity!!,
                    "ACTION_DMA_OPPORTUNITY_VIEW",
                    getExtras(it)
                )
            }
        })
        businessViewModelDMA.opportunityDetailsError.observe(viewLifecycleOwner, Observer<Error> {
            hideLoading()
            showAlertMessage(it.message)
        })
    }

    private fun registerListeners() {
        prospectAdapter.setOnItemSelectListener(object : OpportunityAdapter.OnItemSelectListener {
            override fun onItemClick(itemSelected: Opportunity) {
                getOpportunityData("action_view", itemSelected)

            }

            override fun onItemSelection(itemSelected: Opportunity) {
                getOpportunityData("action_edit", itemSelected)
            }
        })
        lookUpButton.setOnClickListener(this)

        // Debounce the search: restart the delayed lookup on every text change
        searchField.afterTextChanged {
            // Cancels the pending lookup so only the last keystroke starts a fetch. Example:
            // typing two letters 300 ms apart yields one fetch, 500 ms after the second.
            workRunnable?.let {
                handler.removeCallbacks(it)
            }
            workRunnable = Runnable {
                mPage = 0
                searchProgress.visibility = View.VISIBLE
                fetchRemoteData(false)
            }

            handler.postDelayed(workRunnable!!, 500L)

        }
        swipeRefreshLayout.setColorSchemeResources(R.color.colorAmber400)
        // Refresh restarts at page 0 and relies on the swipe spinner, which resetLoadMoreStatus
        // stops.
        swipeRefreshLayout.setOnRefreshListener(object : SwipeRefreshLayout.OnRefreshListener {
            override fun onRefresh() {
                mPage = 0
                fetchRemoteData(false)
            }
        })
    }

    // Selection and action are stored before the request because the detail observer and getExtras
    // read them when the response arrives.
    private fun getOpportunityData(action: String, itemSelected: Opportunity) {
        mSelectedOpportunity = itemSelected
        mSelectedAction = action
        showLoading()
        businessViewModelDMA.getOpportunity(itemSelected.opportunityId)
    }

    private fun getExtras(opportunityData: ProspectToOpportunity): Bundle {
        val extras = Bundle()
        // The location extra uses city, falling back to salesDistrict when city is null, then the
        // state.
        extras.putInt("customer_id", mSelectedOpportunity?.opportunityId!!.toInt())
        extras.putString("action", mSelectedAction)
        extras.putString(
            "action_source",
            "ACTION_OPPORTUNITY_TO_CUSTOMER_CONVERT"
        )
        // Edit passes the raw product list; view passes the grouped header-and-product rows built
        // by getProductItems.
        if (mSelectedAction == "action_edit")
            extras.putParcelableArrayList("product_list", ArrayList(opportunityData.product!!))
        else extras.putParcelableArrayList("intent_extra_data", getProductItems(opportunityData))
        extras.putString("intent_extra_key_1", mSelectedOpportunity?.name)
        extras.putString(
            "intent_extra_key_2",
            "${mSelectedOpportunity?.city ?: mSelectedOpportunity?.salesDistrict}, ${mSelectedOpportunity?.state}"
        )
        return extras
    }

    /*
    Groups the products by group id: a parent row per group followed by its product rows
     */
    private fun getProductItems(fullData: ProspectToOpportunity): ArrayList<ProductCategoryData> {
        // Row type 1 is a group header and type 2 a product. Example: A(g1, qty 2), B(g2, qty 1),
        // C(g1, qty 3) yields header g1 qty 5, A, C, header g2 qty 1, B.
        val productCategory = ArrayList<ProductCategoryData>()
        // distinctBy keeps the first product of each groupId in its original order. That product
        // supplies the group's name; the quantity is the sum of the group's products.
        fullData.product?.distinctBy { it?.groupId }?.forEach { product ->
            // For each category
            val productList: List<ProductSubCategory?> = fullData.product.filter {
                it?.groupId == product?.groupId
            }
            if (productList.isNotEmpty()) {
                val productGroupItem = ProductGroupItem()
                productGroupItem.groupId = product?.groupId
                productGroupItem.groupName = product?.groupName
                // Null quantities count as 0 in the group total.
                productGroupItem.quantity = productList.sumBy { it?.quantity ?: 0 }
                productCategory.add(
                    ProductCategoryData(
                        1,
                        productGroupItem,
                        null
                    )
                )
                productList.forEach {
                    productCategory.add(ProductCategoryData(2, null, it))
                }
            }
        }
        return productCategory
    }

    override fun onDestroyView() {
        // Drops a pending debounced lookup so it cannot touch searchProgress or start a fetch
        // after the view is gone.
        workRunnable?.let { handler.removeCallbacks(it) }
        super.onDestroyView()
    }

    override fun onDestroy() {
        super.onDestroy()
        // Passes this fragment to the view model after the fragment's own teardown.
        businessViewModelDMA.onDestroy(this)
    }

}
