/*
 * Shows a paged, searchable customer list and opens a product confirmation screen for the customer
 * the user picks. The fragment asks DMACustomerViewModel for pages of customers and reacts to its
 * LiveData: a first-page result clears the adapter, each result advances mPage, and a page with
 * fewer than 10 rows ends paging. Scrolling to the end, debounced search typing, pull-to-refresh
 * and the look-up button all go through fetchRemoteData, and all but scrolling reset mPage to 0
 * first. Picking a row fetches its details, which getProductItems flattens into group header and
 * item rows passed as extras.
 */
package com.lorriro.tez.screen.ui.dma.customer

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
import com.lorriro.tez.adapter.DistributorAdapter
import com.lorriro.tez.adapter.customerSize
import com.lorriro.tez.data.response.Error
import com.lorriro.tez.model.CustomerItem
import com.lorriro.tez.model.ProductCategoryData
import com.lorriro.tez.model.ProductGroupItem
import com.lorriro.tez.model.ProductListItem
import com.lorriro.tez.model.ProductSubCategory
import com.lorriro.tez.model.dma.OpportunityToCustomer
import com.lorriro.tez.screen.activity.general.ProductConfirmationActivity
import com.lorriro.tez.screen.base.TezFragment
import com.lorriro.tez.util.toast
import com.lorriro.tez.util.afterTextChanged
import kotlinx.android.synthetic.main.dma_customer_fragment.*

class DMACustomerFragment : TezFragment(), View.OnClickListener {

    private lateinit var distributorAdapter: DistributorAdapter
    private var mSelectedCustomerItem: CustomerItem? = null
    // Set when a page holds fewer than 10 rows, and it stops the scroll listener from asking for
    // more.
    private var mIsPaginationCompleted = false
    private var mLastVisibleItem: Int = 0
    private var mTotalItemCount: Int = 0
    // Starts true, so scroll events before the first response cannot start a second request. It is
    // cleared only in resetLoadMoreStatus.
    private var mIsRequestOnWay = true
    private lateinit var viewModelDMA: DMACustomerViewModel
    // Index of the next page to request. It rises only when a page arrives, so after an error a
    // later scroll asks for the same page again.
    var mPage = 0
    // Main-looper handler used only to delay and cancel the debounced search runnable.
    private var handler: Handler = Handler(Looper.getMainLooper())
    private var workRunnable: Runnable? = null

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
       return inflater.inflate(R.layout.dma_customer_fragment, container, false)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        viewModelDMA = ViewModelProviders.of(this).get(DMACustomerViewModel::class.java)
    }

    companion object {
        fun newInstance(): DMACustomerFragment {
            return DMACustomerFragment()
        }
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // The adapter starts empty and is filled only by the customerResponse observer.
        distributorAdapter = DistributorAdapter(context!!,ArrayList())
        distributorList.adapter = distributorAdapter
        registerListeners()
        registerObservables()
        setUpLoadMoreListener()
        // Passing true also shows the look-up state through startLookUp for the first load.
        fetchRemoteData(true)
        addDistributor.hide()
    }

    private fun setUpLoadMoreListener() {
        val mLinearLayoutManager = distributorList.layoutManager as LinearLayoutManager
        distributorList.addOnScrollListener(object : RecyclerView.OnScrollListener() {
            override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
                super.onScrolled(recyclerView, dx, dy)
                mTotalItemCount = mLinearLayoutManager.itemCount
                mLastVisibleItem = mLinearLayoutManager.findLastVisibleItemPosition()
                if (mIsRequestOnWay || mIsPaginationCompleted) {
                    return
                }
                // Fires when the last row is visible. For example, with 20 rows and last visible
                // position 19, 20 <= 20 asks for the next page, and setting the flag blocks
                // repeats until a reply arrives.
                if (mTotalItemCount <= mLastVisibleItem + 1) {
                    fetchRemoteData(false)
                    mIsRequestOnWay = true
                    startOrQuitContentLoadingIndicator(true)
                }
            }
        })
    }

    private fun startOrQuitContentLoadingIndicator(start: Boolean) {
        // With an empty list no loading footer is added, so a first-page load shows no footer.
        if (distributorAdapter.customerSize == 0) {
            return
        }
        distributorAdapter.setIsLoadingAdded(start)
    }

    private fun registerObservables() {
        viewModelDMA.customerResponse.observe(this, Observer<List<CustomerItem>> { customerItems ->

            if (mPage == 0) {
                // mPage is 0 only after a fresh load or reset, so old rows are dropped before the
                // new results go in.
                distributorAdapter.clear()
            }
            // Counting the page here means only successful replies advance paging. A reply of 7
            // rows marks paging finished.
            mPage++
            mIsPaginationCompleted = customerItems.size < 10

            // The footer is removed before the new rows are appended, so it does not sit between
            // old and new rows.
            resetLoadMoreStatus()
            distributorAdapter.addDealers(customerItems)
            // This checks the whole adapter and not just this page, so an empty later page does
            // not show the empty message.
            if (distributorAdapter.customerSize == 0) {
                showLookUpMessage(getString(R.string.label_no_items), false)
            } else {
                lookUpCompleted()
            }
        })
        // A first-page error goes to the look-up message area, while later errors only toast so
        // the rows already loaded stay visible.
        viewModelDMA.customerError.observe(this, Observer { error ->
            resetLoadMoreStatus()
            if (mPage == 0) {
                showLookUpMessage(error!!.message, true)
            } else {
                activity?.toast(error!!.message)
            }
        })
        // Ends the loading started in onItemSelection and opens the confirmation screen with
        // extras built from the selected customer.
        viewModelDMA.opportunityDetailResponse.observe(this, Observer {prospectToOpportunity: OpportunityToCustomer? ->
            hideLoading()
            ProductConfirmationActivity.start(
                activity!!,
                "ACTION_DMA_CUSTOMER_VIEW",
                getExtras(prospectToOpportunity!!)
            )
        })

        viewModelDMA.opportunityDetailsError.observe(this, Observer {error: Error? ->
            hideLoading()
            showAlertMessage(error!!.message)
        })
    }

    // Shared by the success and error observers. It clears every progress indicator and lets
    // scrolling load again.
    private fun resetLoadMoreStatus() {
        swipeRefreshLayout.isRefreshing = false
        startOrQuitContentLoadingIndicator(false)
        searchProgress.visibility = View.GONE
        mIsRequestOnWay = false
    }

    fun fetchRemoteData(init: Boolean) {
        if (init) {
            startLookUp()
        }
        // The current search text goes with every request, so later pages keep the same filter.
        viewModelDMA.getCustomerList(mPage, searchField.text.toString())
    }

    private fun registerListeners() {
        lookUpButton.setOnClickListener(this)
        addDistributor.hide()
        distributorAdapter.setOnItemSelectListener (object : DistributorAdapter.OnItemSelectListener{
            override fun onItemSelection(itemSelected: CustomerItem) {
                mSelectedCustomerItem = itemSelected
                showLoading()
                viewModelDMA.getCustomer(mSelectedCustomerItem?.customerId)
            }
        })
        // Debounce search input before reloading from the first page
        searchField.afterTextChanged {
            // Cancelling the pending runnable means only the last keystroke within 500 ms sends a
            // request.
            if (workRunnable != null) {
                handler.removeCallbacks(workRunnable!!)
            }
            workRunnable = Runnable {
                // Resetting to page 0 makes the observer replace the list with the filtered
                // results.
                mPage = 0
                searchProgress.visibility = View.VISIBLE
                fetchRemoteData(false)
            }
            handler.postDelayed(workRunnable!!, 500 /*delay*/)
        }
        swipeRefreshLayout.setColorSchemeResources(R.color.colorAmber400)
        // Reloads the first page with the current search text. The spinner is stopped in
        // resetLoadMoreStatus.
        swipeRefreshLayout.setOnRefreshListener {
            mPage = 0
            fetchRemoteData(false)
        }
    }

    override fun onClick(view: View) {
        when (view.id) {
            R.id.lookUpButton -> {
                // Restarts from page 0 and, unlike search or refresh, shows the look-up state.
                mPage = 0
                fetchRemoteData(true)
            }
        }
    }

    private fun getExtras(itemSelected: OpportunityToCustomer): Bundle {
        val bundle = Bundle()
        // Needs a selected customer, and the !! throws if none is set.
        bundle.putInt("customer_id", mSelectedCustomerItem?.customerId!!)
        bundle.putString("action", "action_view")
        bundle.putString("intent_extra_key_1", mSelectedCustomerItem?.customerName)
        // Joins city and district with a comma. A null part is written as the text "null".
        bundle.putString(
            "intent_extra_key_2",
            mSelectedCustomerItem?.city + ", " + mSelectedCustomerItem?.district
        )
        bundle.putParcelableArrayList(
            "intent_extra_data",
            getProductItems(itemSelected)
        )
        return bundle
    }

    // Builds a flat list: each group gets a type-1 header row followed by type-2 rows for its
    // items. For example, A(group 1, qty 2), B(group 1, qty 3) and C(group 2, qty 1) give header 1
    // (qty 5), A, B, header 2 (qty 1), C. Groups keep the order of first appearance, because
    // distinctBy keeps the first item per groupId.
    private fun getProductItems(prospectToOpportunity: OpportunityToCustomer): ArrayList<ProductCategoryData> {
        val productCategoryDataList: MutableList<ProductCategoryData> = ArrayList()
        val distinctBy = prospectToOpportunity.productList?.distinctBy { obj: ProductListItem? -> obj?.groupId }
        distinctBy?.forEach { productListItem: ProductListItem? ->
            val subItems =
                prospectToOpportunity.productList?.filter { t: ProductListItem? -> t?.groupId == productListItem?.groupId }
            // subItems always contains productListItem itself, since it matches its own groupId.
            if (subItems!!.isNotEmpty()) {
                /*Add category objects*/
                val productGroup = ProductGroupItem()
                productGroup.groupId = productListItem?.groupId
                productGroup.groupName = productListItem?.groupName
                // The header quantity is the sum of the group's items.
                productGroup.quantity = subItems.sumBy { it?.item ?: 0 }
                val productCategoryData =
                    ProductCategoryData(1, productGroup, null)
                productCategoryDataList.add(productCategoryData)
                /*Add sub category objects*/for (subCategory in subItems) {
                    val productSubCategory = ProductSubCategory()
                    productSubCategory.groupId = subCategory?.groupId
                    productSubCategory.groupName = subCategory?.groupName
                    productSubCategory.quantity = subCategory?.item
                    productSubCategory.subCategoryName = subCategory?.materialDescription
                    val subCategoryData =
                        ProductCategoryData(2, null, productSubCategory)
                    productCategoryDataList.add(subCategoryData)
                }
            }
        }
        // The cast holds because the list was created as an ArrayList.
        return productCategoryDataList as ArrayList<ProductCategoryData>
    }

    override fun onDestroyView() {
        // Drops any pending search so it cannot touch views after they are destroyed.
        workRunnable?.let { handler.removeCallbacks(it) }
        super.onDestroyView()
    }

    override fun onDestroy() {
       super.onDestroy()
       viewModelDMA.onDestroy(this)
    }
}
