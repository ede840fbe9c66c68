/*
 * Shows one customer's record as a strip of section tabs, each backed by its own panel: details,
 * accounts (an outstanding-invoice table), product divisions and influencers. After the view is
 * created, an empty tab adapter is made, listeners and LiveData observers are attached, and
 * fetchRemoteData asks the view model for the data set matching the "action" and "customer_id"
 * arguments. When the response arrives, getItems fills each panel and builds the tab list,
 * recording the SAP code in mSapCode. Choosing a tab shows only that panel, and the accounts tab
 * loads invoices using that stored SAP code.
 */
package com.lorriro.tez.screen.ui.general.customerdetail

import android.annotation.SuppressLint
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ScrollView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProviders
import androidx.recyclerview.widget.RecyclerView
import com.app.feng.fixtablelayout.FixTableLayout
import com.getbase.floatingactionbutton.FloatingActionButton
import com.getbase.floatingactionbutton.FloatingActionsMenu
import com.lorriro.tez.R
import com.lorriro.tez.adapter.CustomerDetailSectionAdapter
import com.lorriro.tez.adapter.InfluencerCustomerAdapter
import com.lorriro.tez.adapter.OutStandingTableAdapter
import com.lorriro.tez.data.response.Error
import com.lorriro.tez.helpers.ActionCallback
import com.lorriro.tez.model.CustomerDetailDataSet
import com.lorriro.tez.model.CustomerDetailItem
import com.lorriro.tez.model.CustomerSectionItem
import com.lorriro.tez.model.OutStandingData
import com.lorriro.tez.model.OutstandingItem
import com.lorriro.tez.model.ProductDivisionItem
import com.lorriro.tez.screen.activity.general.AddInfluencerActivity
import com.lorriro.tez.screen.activity.general.AddProspectActivity
import com.lorriro.tez.screen.activity.general.AddSubDealerActivity
import com.lorriro.tez.screen.activity.general.NewMeetingActivity
import com.lorriro.tez.screen.activity.general.NewOrderActivity
import com.lorriro.tez.screen.base.TezFragment
import com.lorriro.tez.util.DateUtil
import com.lorriro.tez.util.PrefHelper
import com.lorriro.tez.util.Util
import com.lorriro.tez.widget.TezButton
import com.lorriro.tez.widget.TezTextView
import java.util.Locale

class CustomerDetailFragment : TezFragment(), View.OnClickListener {


    /**
     * Created in onCreate, so it exists before onViewCreated registers observers or starts a
     * fetch.
     */
    private lateinit var viewModel: CustomerDetailViewModel
    /**
     * Starts with an empty list and receives real tabs through updateData once the customer data
     * set arrives.
     */
    private lateinit var influencerCustomerAdapter: CustomerDetailSectionAdapter
    /**
     * Set in getItems only when the detail has a SAP code, which is also the only case where the
     * Accounts tab is added; getOutStanding reads it.
     */
    private var mSapCode: String? = null

    companion object {

        /**
         * Compared with the "action" argument: prospects lose the new-order button and open
         * AddProspectActivity on edit; dealers never get the edit option; sub dealers open
         * AddSubDealerActivity.
         */
        const val ACTION_VIEW_PROSPECT = "ACTION_VIEW_PROSPECT"
        const val ACTION_VIEW_DEALER = "ACTION_VIEW_DEALER"
        const val ACTION_VIEW_SUB_DEALER = "ACTION_VIEW_SUB_DEALER"
        const val ACTION_VIEW_INFLUENCER = "ACTION_VIEW_INFLUENCER"

        @JvmStatic
        fun newInstance(bundle: Bundle): CustomerDetailFragment {
            val fragment = CustomerDetailFragment()
            fragment.arguments = bundle
            return fragment
        }
    }


    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        // attachToRoot is false because the fragment manager attaches the returned view itself.
        return inflater.inflate(R.layout.customer_detail_fragment, container, false)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        viewModel = ViewModelProviders.of(this).get(CustomerDetailViewModel::class.java)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // The adapter must exist before registerListeners attaches its selection listener, and
        // observers are registered before fetchRemoteData so the response is not missed.
        val items: List<CustomerSectionItem> = ArrayList()
        influencerCustomerAdapter = CustomerDetailSectionAdapter(requireContext(), items)
        requireView().findViewById<RecyclerView>(R.id.headerList).adapter = influencerCustomerAdapter
        registerListeners()
        registerObservables()
        fetchRemoteData()
        controlUIComponents()

    }

    private fun registerListeners() {
        requireView().findViewById<FloatingActionButton>(R.id.fabNewMeeting).setOnClickListener(this)
        requireView().findViewById<FloatingActionButton>(R.id.fabNewOrder).setOnClickListener(this)
        // Lets the user repeat the whole customer fetch, for example after an error message.
        requireView().findViewById<TezButton>(R.id.lookUpButton).setOnClickListener(
            object : View.OnClickListener{
                override fun onClick(v: View?) {
                    fetchRemoteData()
                }
            })

        // Shows a dimming background while the floating menu is expanded and hides it again on
        // collapse.
        requireView().findViewById<FloatingActionsMenu>(R.id.fab).setOnFloatingActionsMenuUpdateListener(
            object : FloatingActionsMenu.OnFloatingActionsMenuUpdateListener{
                override fun onMenuExpanded() {
                    requireView().findViewById<View>(R.id.layoutMenuBackground).visibility = View.VISIBLE
                }

                override fun onMenuCollapsed() {
                    requireView().findViewById<View>(R.id.layoutMenuBackground).visibility = View.GONE
                }
            })
        influencerCustomerAdapter
            .setOnItemSelectListener(object : CustomerDetailSectionAdapter.OnItemSelectListener {
                override fun onItemSelection(itemSelected: CustomerSectionItem) {
                    val customer: String =itemSelected.sectionName
                    if  (customer == getString(R.string.label_detail)){
                        hideLayoutsExcept(requireView().findViewById<ScrollView>(R.id.layoutCustomerDetails))
                    } else  if  (customer == getString(R.string.label_accounts)) {
                        hideLayoutsExcept(requireView().findViewById<ConstraintLayout>(R.id.layoutAccounts))
                        // Each selection of Accounts reloads invoices, passing the string
                        // DateUtil.formatDate returns for the pattern yyyy-MM-dd.
                        getOutStanding(DateUtil.formatDate("yyyy-MM-dd"))
                    } else  if  (customer == getString(R.string.label_product)) {
                        hideLayoutsExcept(requireView().findViewById<ScrollView >(R.id.layoutProducts))
                    } else  if  (customer == getString(R.string.label_influencer)) {
                        hideLayoutsExcept(requireView().findViewById<ConstraintLayout>(R.id.layoutInfluencers))
                    }

                }
            })
    }

    private fun controlUIComponents(){
        PrefHelper.getUser(requireContext())
        // For prospects, the new-order button is removed from the menu, leaving only the
        // new-meeting action.
        if (getExtraData("action") == ACTION_VIEW_PROSPECT){
            requireView().findViewById<FloatingActionsMenu>(R.id.fab).removeButton(requireView().findViewById<FloatingActionButton>(R.id.fabNewOrder))
        }
    }

    /**
     * Hides all four panels and then shows the given one; passing null leaves every panel hidden.
     */
    private fun hideLayoutsExcept(view: View?){
        requireView().findViewById<ScrollView>(R.id.layoutCustomerDetails).visibility = View.GONE
        requireView().findViewById<ConstraintLayout>(R.id.layoutAccounts).visibility = View.GONE
        requireView().findViewById<ScrollView>(R.id.layoutProducts).visibility = View.GONE
        requireView().findViewById<ConstraintLayout>(R.id.layoutInfluencers).visibility = View.GONE
        view?.let {
            it.visibility = View.VISIBLE
        }
    }

    /**
     * Public, so it can be called again from outside. A missing argument is passed as the text
     * "null", because toString is called on a nullable value.
     */
    fun fetchRemoteData(){
        startLookUp()
        viewModel.customerDataSet(getExtraData("action").toString(),getExtraData("customer_id").toString())
    }

    private fun registerObservables() {
        // Observers use the fragment as lifecycle owner, so they stay registered until the
        // fragment is destroyed, not just its view.
        viewModel.customerDataSetResponse.observe(this,
            Observer<CustomerDetailDataSet> { customerDetails ->
                lookUpCompleted()
                influencerCustomerAdapter.updateData(getItems(customerDetails))
            })

        viewModel.customerDataSetError.observe(this,
            Observer<Error> { error -> showLookUpMessage(error.message, true) })

        viewModel.customerInvoiceResponse.observe(this,
            Observer<List<OutstandingItem>> { dataSet ->
                hideLoading()
                // A null or empty invoice list shows the "no items" label instead of filling the
                // table.
                if (dataSet == null || dataSet.isEmpty()) {
                    requireView().findViewById<TezTextView>(R.id.outStandingNoItem).visibility=View.VISIBLE
                }else {
                    requireView().findViewById<TezTextView>(R.id.outStandingNoItem).visibility=View.GONE
                    populateOutstandingDetails(dataSet)
                }
            })

        // Both the loading indicator and the alert are handled here, because getOutStanding showed
        // the loading indicator before the request.
        viewModel.customerInvoiceError.observe(this, Observer<Error> { error ->
            hideLoading()
            showAlertMessage(error.message)
        })


    }

    override fun onClick(view: View) {
        when(view.id) {
            R.id.fabNewMeeting -> NewMeetingActivity.start(requireActivity(),arguments)
            R.id.fabNewOrder -> {
                // Writes into the fragment's own arguments bundle, so "action_source" stays there
                // for later launches, including NewMeetingActivity.
                arguments?.putString("action_source", "ACTION_NEW_ORDER")
                NewOrderActivity.start(requireActivity(),arguments)
            }
        }
    }

    /**
     * Builds labels and icons as parallel lists and fills the panels as a side effect. For
     * example, a detail with a SAP code, an empty product list and two influencers gives Detail,
     * Accounts, Influencer.
     */
    private fun getItems(customerData: CustomerDetailDataSet): List<CustomerSectionItem> {
        val sectionLabels: MutableList<String> = ArrayList()
        val drawables: MutableList<Int> = ArrayList()
        customerData.detail?.let {
            sectionLabels.add(getString(R.string.label_detail))
            drawables.add(R.drawable.ic_detail)
            populateCustomerDetails(customerData.detail!!)
            it.sapCode?.let {
                mSapCode = customerData.detail!!.sapCode
                sectionLabels.add(getString(R.string.label_accounts))
                drawables.add(R.drawable.ic_account_finance)
            }
        }
        customerData.product?.let {
            // An empty product list adds no tab and leaves the product panel unfilled, the same as
            // a null list.
            if (it.isNotEmpty()){
                sectionLabels.add(getString(R.string.label_product))
                drawables.add(R.drawable.ic_product)
                populateProductDivisions(it)
            }
        }
        customerData.influencer?.let {
            if (it.isNotEmpty()){
                sectionLabels.add(getString(R.string.label_influencer))
                drawables.add(R.drawable.ic_contact_query)
                populateInfluencer(it)
            }
        }
        val items: MutableList<CustomerSectionItem> = ArrayList()

        for ((position, section) in sectionLabels.withIndex()) {
            // Only the first tab is marked selected; if detail is null, that first tab is Product
            // or Influencer instead of Detail.
            items.add(CustomerSectionItem(section, drawables[position],   if (position == 0) true else false))
        }

        return items
    }

    private fun populateInfluencer(influencers: List<com.lorriro.tez.model.InfluencerCustomerItem>) {
        // Tapping an influencer opens AddInfluencerActivity in update mode, with a bundle built by
        // getExtras(influencer).
        val adapter = InfluencerCustomerAdapter(requireContext(),influencers.toMutableList())
        requireView().findViewById<RecyclerView>(R.id.influencerList).adapter = adapter
        adapter.setOnItemSelectListener(object : InfluencerCustomerAdapter.OnItemSelectListener{
            override fun onItemSelection(itemSelected: com.lorriro.tez.model.InfluencerCustomerItem) {
                AddInfluencerActivity.start(requireActivity(),getExtras(itemSelected))
            }
        })
    }

    private fun getExtras(influencer: com.lorriro.tez.model.InfluencerCustomerItem): Bundle {
        val bundle =  Bundle()
        bundle.putString("intent_extra_key_1",influencer.id)
        bundle.putString("customer_name",influencer.customerName)
        // Plain string concatenation, so a city "Pune" and state "MH" give "Pune, MH", and a null
        // part appears as "null".
        bundle.putString("intent_extra_key_2",influencer.city +", "+influencer.state)
        bundle.putString("action","action_update")
        return bundle
    }


    private fun populateProductDivisions(productList: List<ProductDivisionItem?>? ) {
        val list: List<ProductDivisionItem?>? = productList
        // joinToString uses ", " as separator, so divisions A and B give "A, B"; a null entry
        // becomes "null". Only a null list falls back to the not-found label.
        val text = list?.joinToString(transform = {it?.divisionName.toString()})
        requireView().findViewById<TezTextView>(R.id.productDivision).text = text ?: getString(R.string.label_not_found)

    }

    @SuppressLint("SetTextI18n")
    fun populateCustomerDetails(detail: CustomerDetailItem){
        // The business id is shown with a leading '#'; every other field falls back to the
        // not-found label when null.
        requireView().findViewById<TezTextView>(R.id.customerRecordType).text = "#${detail.businessId}"
        requireView().findViewById<TezTextView>(R.id.salesOffice).text = detail.office ?: getString(R.string.label_not_found)
        requireView().findViewById<TezTextView>(R.id.salesDistrict).text = detail.salesDistrict ?: getString(R.string.label_not_found)
        requireView().findViewById<TezTextView>(R.id.billingAddress).text = detail.businessAddress ?: getString(R.string.label_not_found)
        requireView().findViewById<TezTextView>(R.id.distributors).text = detail.mobileNumber ?: getString(R.string.label_not_found)
        requireView().findViewById<TezTextView>(R.id.customerCode).text = detail.email ?: getString(R.string.label_not_found)
        requireView().findViewById<TezTextView>(R.id.customerCodeOrg).text = detail.sapCode ?: getString(R.string.label_not_found)
        requireView().findViewById<TezTextView>(R.id.postalCode).text = detail.pinCode ?: getString(R.string.label_not_found)
        // Runs after each detail refresh, so the edit option can be signalled again on every
        // lookup.
        enableEditOptionCheck(detail)

    }

    // Editing is offered when the customer belongs to the user's sales office, except for dealers
    private fun enableEditOptionCheck(customerDetail: CustomerDetailItem){

        // Both offices are lowercased with the default locale, so the match ignores case; if both
        // are null they compare equal and edit is still offered.
        val userOffice: String? = PrefHelper.getUser(requireContext())?.salesOffice?.lowercase(Locale.getDefault())
        val customerOffice: String? = customerDetail.office?.lowercase(Locale.getDefault())

        if (userOffice == customerOffice && getExtraData("action") != ACTION_VIEW_DEALER){
            (context as? ActionCallback)?.onActionPerformed("ENABLE_EDIT_OPTION")
        }
    }

    private fun populateOutstandingDetails(dataList: List<OutstandingItem>) {
        // The nine headings must stay in the same order as the OutStandingData constructor
        // arguments built below.
        val arrayClounm = arrayOf("Customer Code", "Product Division", "SAP Invoice Number", "Invoice Date",
            "SAP Invoice Amount", "SAP Amount Paid", "SAP Net Balance", "Days Overdue", "Company Code")

        val datas: MutableList<OutStandingData> = java.util.ArrayList()

        for (item in dataList){
            // Maps the invoice fields one to one into table rows, in the column order above.
            datas.add(OutStandingData(item.tpart,item.spart,item.zuonr,item.budat, item.dmbtr, item.paymt, item.balance, item.daysdue, item.bukrs))
        }
        val adapter = OutStandingTableAdapter(arrayClounm, datas)
        requireView().findViewById<FixTableLayout>(R.id.fixTableLayout).setAdapter(adapter)
    }

    /**
     * Public entry point for the host's edit action; for actions other than prospect or sub dealer
     * it does nothing.
     */
    fun onActionPerformed() {
        if (getExtraData("action") == ACTION_VIEW_PROSPECT) {
            AddProspectActivity.start(requireActivity(), getExtras())
        } else if (getExtraData("action") == ACTION_VIEW_SUB_DEALER){
            AddSubDealerActivity.start(requireActivity(),getExtras())
        }
    }

    private fun getExtras(): Bundle {
        // Uses the last loaded data set. Before any data arrives, businessId defaults to 0 and the
        // prospect type to 1.
        val customerDetail: CustomerDetailDataSet? = viewModel.customerDataSetResponse.value

        val bundle =  Bundle()
        bundle.putInt("intent_extra_key_1",customerDetail?.detail?.businessId ?: 0)
        bundle.putInt("source_prospect_type",customerDetail?.detail?.prospectTypeId ?: 1)
        bundle.putString("action","action_update")
        return bundle
    }

    private fun getOutStanding(invoiceDate: String){
        showLoading()
        // The non-null assertion relies on the Accounts tab being offered only after getItems
        // stored a SAP code; calling this in any other way throws.
        viewModel.getOutstanding(invoiceDate,Util.minLengthNumber(mSapCode!!))
    }

}
