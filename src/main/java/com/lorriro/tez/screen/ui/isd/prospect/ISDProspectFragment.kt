/*
 * Shows a searchable, paged list of prospects and runs a chain of screens and requests that turns
 * a chosen prospect into a customer. Every list load goes through fetchRemoteData to the prospect
 * view model. The response observer clears the adapter when mPage is 0, advances mPage and appends
 * the items. Scrolling to the last row asks for the next page while no request is pending.
 * Selecting an item loads its details and opens a product screen. An OK result from that screen
 * leads through createCustomer, the conversion response, the invoice upload and finally the
 * installation request screen, with the bill and order bundles held in fields between steps.
 */
package com.lorriro.tez.screen.ui.isd.prospect

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.os.Parcelable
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
import com.google.gson.Gson
import com.google.gson.JsonArray
import com.google.gson.JsonObject
import com.lorriro.tez.R
import com.lorriro.tez.adapter.ISDProspectAdapter
import com.lorriro.tez.adapter.prospectSize
import com.lorriro.tez.adapter.selectedItem
import com.lorriro.tez.model.ProspectBusinessItem
import com.lorriro.tez.model.isd.CustomerCreateResponse
import com.lorriro.tez.model.isd.ISDProspect
import com.lorriro.tez.screen.activity.isd.ISDAddProspectActivity
import com.lorriro.tez.screen.activity.isd.ProductInstallationRequestActivity
import com.lorriro.tez.screen.activity.isd.ProspectProductDataActivity
import com.lorriro.tez.screen.base.TezFragment
import com.lorriro.tez.screen.ui.isd.addprospect.ISDAddProspectViewModel
import com.lorriro.tez.util.PrefHelper
import com.lorriro.tez.util.afterTextChanged
import com.lorriro.tez.util.toast
import com.lorriro.tez.widget.TezButton
import com.lorriro.tez.widget.TezEditText
import java.io.File

class ISDProspectFragment : TezFragment(), View.OnClickListener {

    /**
     * Set in createCustomer and read later, for the bill summary path once conversion succeeds and
     * for the purchase date in the installation extras.
     */
    private var mBillDetails: Bundle? = null
    /**
     * The whole bundle returned to createCustomer; its "products" list is passed on to the
     * installation screen.
     */
    private var mCustomerOrderDetails: Bundle? = null

    private lateinit var prospectAdapter: ISDProspectAdapter

    private lateinit var businessViewModelISD: ISDProspectViewModel
    private lateinit var prospectDetailsViewModelISD: ISDAddProspectViewModel

    private var mTotalItemCount: Int = 0
    private var mLastVisibleItem: Int = 0
    /**
     * Zero-based page to request next; 0 also tells the response observer to clear the list first.
     */
    private var mPage: Int = 0
    /**
     * Starts true so the scroll listener cannot ask for more before the first response arrives;
     * only resetLoadMoreStatus sets it false.
     */
    private var mIsRequestOnWay: Boolean = true
    private var mIsPaginationCompleted: Boolean = false

    var handler: Handler = Handler(Looper.getMainLooper())
    /**
     * The debounced search task still waiting on handler, if any.
     */
    var workRunnable: Runnable? = null

    companion object {
        fun newInstance(): ISDProspectFragment {
            return ISDProspectFragment()
        }
    }

    override fun onClick(view: View?) {
        when (view?.id) {
            R.id.lookUpButton -> {
                // The page resets to 0 and the load is first-time, so the list is replaced and the
                // look-up state is shown.
                mPage = 0
                fetchRemoteData(true)
            }
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.dma_prospect_fragment, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // The adapter must exist before registerListeners, which attaches the item listener to it.
        prospectAdapter = ISDProspectAdapter(requireContext(), ArrayList())
        requireView().findViewById<RecyclerView>(R.id.distributorList).adapter = prospectAdapter
        registerListeners()
        registerObservables()
        setUpLoadMoreListener()
        fetchRemoteData(true)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        businessViewModelISD = ViewModelProviders.of(this).get(ISDProspectViewModel::class.java)
        prospectDetailsViewModelISD = ViewModelProviders.of(this).get(ISDAddProspectViewModel::class.java)
    }

    private fun setUpLoadMoreListener() {
        // The layout must give this list a LinearLayoutManager, or the cast throws.
        val linearLayoutManager = requireView().findViewById<RecyclerView>(R.id.distributorList).layoutManager as LinearLayoutManager

        requireView().findViewById<RecyclerView>(R.id.distributorList).addOnScrollListener(object : RecyclerView.OnScrollListener() {
            override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
                super.onScrolled(recyclerView, dx, dy)
                mTotalItemCount = linearLayoutManager.itemCount
                mLastVisibleItem = linearLayoutManager.findLastVisibleItemPosition()

                // Loads the next page once the last row is visible, e.g. 20 items with last
                // visible position 19 gives 20 <= 20.
                if (!mIsRequestOnWay && !mIsPaginationCompleted && mTotalItemCount <= mLastVisibleItem + 1) {
                    fetchRemoteData(false)
                    startOrQuitContentLoadingIndicator(true)
                }
            }
        })
    }

    private fun startOrQuitContentLoadingIndicator(flag: Boolean) {
        // The loading footer is only toggled on a non-empty list, so the first page shows no
        // footer.
        if (prospectAdapter.prospectSize != 0) {
            prospectAdapter.setIsLoadingAdded(flag)
        }
    }

    /**
     * Runs on success and on error alike, stopping the swipe spinner, the search bar and the
     * footer, and allowing the next page request.
     */
    private fun resetLoadMoreStatus() {
        requireView().findViewById<SwipeRefreshLayout>(R.id.swipeRefreshLayout).isRefreshing = false
        requireView().findViewById<ContentLoadingProgressBar>(R.id.searchProgress).visibility = View.GONE
        startOrQuitContentLoadingIndicator(false)
        mIsRequestOnWay = false
    }

    private fun fetchRemoteData(isFirstTime: Boolean) {
        if (isFirstTime) {
            startLookUp()
        }
        mIsRequestOnWay = true
        // The current search text goes with every page, so later pages follow the same filter.
        businessViewModelISD.getProspects(mPage, requireView().findViewById<TezEditText>(R.id.searchField).text.toString())
    }

    private fun registerObservables() {
        businessViewModelISD.prospectResponse.observe(viewLifecycleOwner, Observer { businessItems ->
            if (mPage == 0) {
                prospectAdapter.clear()
            }
            // mPage is checked before this increment, so only the response to a page-0 request
            // clears the list.
            mPage++
            mIsPaginationCompleted = businessItems.size < 10
            resetLoadMoreStatus()
            prospectAdapter.addProspects(businessItems)
            // Checks the adapter total after appending, so the no-items message only appears when
            // page 0 came back empty.
            if (prospectAdapter.prospectSize == 0) {
                showLookUpMessage(getString(R.string.label_no_items), false)
            } else {
                lookUpCompleted()
            }
        })

        businessViewModelISD.prospectError.observe(viewLifecycleOwner, Observer {
            resetLoadMoreStatus()
            // A failed first page replaces the screen with the message, while a failed later page
            // only toasts and keeps the loaded rows. mPage is not advanced, so the next scroll
            // asks for the same page again.
            if (mPage == 0) {
                showLookUpMessage(it.message, true)
            } else {
                activity?.toast(it.message)
            }
        })

        prospectDetailsViewModelISD.prospectDetailsResponse.observe(viewLifecycleOwner, Observer { prospect ->
            hideLoading()
            // Closes the loading started in onItemSelection.
            ProspectProductDataActivity.startActivityForResult(this, requireActivity(), getExtrasConvert(prospect))
        })

        prospectDetailsViewModelISD.prospectDataSetError.observe(viewLifecycleOwner, Observer {
            showAlertMessage(it.message)
        })

        // A successful conversion uploads the bill summary file against the new order id.
        businessViewModelISD.convertProspectResponse.observe(viewLifecycleOwner, Observer { response ->
            businessViewModelISD.uploadInvoice(response.orderId, File(mBillDetails?.getString("billSummary")))
        })

        businessViewModelISD.convertProspectError.observe(viewLifecycleOwner, Observer {
            showAlertMessage(it.message)
        })

        businessViewModelISD.invoiceUpdateResponse.observe(viewLifecycleOwner, Observer { response ->
            hideLoading()
            activity?.toast(response.message)
            // Ends the loading started in createCustomer and opens the installation request screen
            // with the selected prospect and order.
            ProductInstallationRequestActivity.startActivityForResult(requireActivity(), this, getExtraInstallationDetails(response))
        })

        businessViewModelISD.invoiceUpdateError.observe(viewLifecycleOwner, Observer {
            hideLoading()
            showAlertMessage(it.message)
        })
    }

    private fun registerListeners() {
        requireView().findViewById<FloatingActionButton>(R.id.addDistributor).setOnClickListener {
            // The "action_edit" extras carry no prospect id.
            ISDAddProspectActivity.startActivityForResult(this, requireActivity(), getExtras())
        }

        prospectAdapter.setOnItemSelectListener(object : ISDProspectAdapter.OnItemSelectListener {
            override fun onItemClick(itemSelected: ProspectBusinessItem) {
                // A plain tap opens the prospect read-only, while selection instead fetches full
                // details for conversion.
                ISDAddProspectActivity.startActivityForResult(this@ISDProspectFragment, requireActivity(), getExtrasView(itemSelected))
            }

            override fun onItemSelection(itemSelected: ProspectBusinessItem) {
                showLoading()
                prospectDetailsViewModelISD.getProspect(itemSelected.prospectId)
            }
        })

        requireView().findViewById<TezButton>(R.id.lookUpButton).setOnClickListener(this)

        // Debounce search input: reload only after 500 ms without further typing
        requireView().findViewById<TezEditText>(R.id.searchField).afterTextChanged { edt ->
            workRunnable?.run {
                // Drops the earlier pending search, so quick typing of "ab" runs only the "ab"
                // search, 500 ms after the last key.
                handler.removeCallbacks(workRunnable!!)
            }
            workRunnable = Runnable {
                // The search bar shown here is hidden again by resetLoadMoreStatus.
                requireView().findViewById<ContentLoadingProgressBar>(R.id.searchProgress).visibility = View.VISIBLE
                reloadProspects()
            }
            handler.postDelayed(workRunnable!!, 500)
        }

        requireView().findViewById<SwipeRefreshLayout>(R.id.swipeRefreshLayout).setColorSchemeResources(R.color.colorAmber400)

        requireView().findViewById<SwipeRefreshLayout>(R.id.swipeRefreshLayout).setOnRefreshListener {
            // Unlike the look-up button, refresh keeps the current list on screen until the page-0
            // response clears it.
            mPage = 0
            fetchRemoteData(false)
        }
    }

    /**
     * Also called by the debounced search and by an OK result for request code 101.
     */
    fun reloadProspects() {
        mPage = 0
        fetchRemoteData(false)
    }

    private fun getExtraInstallationDetails(customer: CustomerCreateResponse): Bundle {
        return Bundle().apply {
            // Reads the adapter's selectedItem, so the prospect chosen at selection must still be
            // selected when the invoice response arrives.
            putString("intent_extra_key_1", prospectAdapter.selectedItem.name)
            putString("business_id", customer.businessId)
            putString("order_id", customer.orderId)
            putParcelableArrayList("intent_extra_data", mCustomerOrderDetails?.getParcelableArrayList<Parcelable>("products"))
            // The installation form reads the customer's name, place and date of purchase.
            putString("name", prospectAdapter.selectedItem.name)
            putString("city", prospectAdapter.selectedItem.city)
            putString("sales_district", prospectAdapter.selectedItem.salesDistrict)
            putString("state", prospectAdapter.selectedItem.state)
            putString("dop", mBillDetails?.getString("dop"))
        }
    }

    private fun getExtras(): Bundle {
        return Bundle().apply {
            putString("action", "action_edit")
        }
    }

    private fun getExtrasView(itemSelected: ProspectBusinessItem): Bundle {
        return Bundle().apply {
            putString("action", "action_view")
            putString("prospect_id", itemSelected.prospectId)
            putString("intent_extra_key_1", itemSelected.name)
            // Builds the subtitle as "city, salesDistrict".
            putString("intent_extra_key_2", "${itemSelected.city}, ${itemSelected.salesDistrict}")
        }
    }

    private fun getExtrasConvert(itemSelected: ISDProspect): Bundle {
        return Bundle().apply {
            putString("action", "action_view")
            putString("prospect_id", itemSelected.prospectId)
            // Unlike getExtrasView, these extras carry the prospect's product list for the product
            // screen.
            putParcelableArrayList("product_list", itemSelected.product)
            putString("intent_extra_key_1", itemSelected.name)
            putString("intent_extra_key_2", "${itemSelected.city}, ${itemSelected.salesDistrict}")
        }
    }

    override fun onDestroyView() {
        // Stops a pending search, whose requireView call would throw once the view is gone.
        workRunnable?.let { handler.removeCallbacks(it) }
        super.onDestroyView()
    }

    override fun onDestroy() {
        super.onDestroy()
        // Both view models are given this fragment on destroy.
        businessViewModelISD.onDestroy(this)
        prospectDetailsViewModelISD.onDestroy(this)
    }

    private fun createCustomer(bundleExtra: Bundle?) {
        // Both fields are kept because the later conversion and invoice responses read them.
        mBillDetails = bundleExtra?.getBundle("billingDetails")
        mCustomerOrderDetails = bundleExtra
        showLoading()
        val jsonObject = JsonObject()
        jsonObject.addProperty("user_id", PrefHelper.getUser(requireContext())?.id)
        jsonObject.addProperty("invoice_no", mBillDetails?.getString("invoiceNo"))
        jsonObject.addProperty("invoice_date", mBillDetails?.getString("dop"))
        jsonObject.addProperty("serial_no", mBillDetails?.getString("serialNo"))
        // If "products" is absent this stays null, and Gson's JsonObject.add then stores a JSON
        // null for productList.
        val jsonArrayProduct: JsonArray? = bundleExtra?.getParcelableArrayList<Parcelable>("products")?.let {
            Gson().toJsonTree(it).asJsonArray
        }
        jsonObject.add("productList", jsonArrayProduct)
        businessViewModelISD.convertProspectAsCustomer(bundleExtra?.getString("prospect_id"), jsonObject)
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        when {
            // Results that are not RESULT_OK, and any other request code, are ignored.
            requestCode == 100 && resultCode == Activity.RESULT_OK -> {
                createCustomer(data?.getBundleExtra("intent_extra_data"))
            }
            requestCode == 101 && resultCode == Activity.RESULT_OK -> {
                reloadProspects()
            }
            requestCode == 102 && resultCode == Activity.RESULT_OK -> {
                // Requests mPage without resetting it, so results are appended after the loaded
                // pages instead of replacing them.
                fetchRemoteData(false)
            }
        }
    }
}
