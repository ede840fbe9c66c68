/*
 * Shows a customer's invoices and, for the invoice the user selects, its products grouped by
 * product group. onCreate reads the action and an optional nested bundle from the arguments and
 * picks the business id by user role and action. onViewCreated shows loading, asks the view model
 * for the customer's order list by that id and starts observing. A response fills the invoice
 * list, and selecting an invoice turns its products into group header and item rows for a second
 * adapter. onActionPerformed passes the customer name and business id on to installation details.
 */
package com.lorriro.tez.screen.ui.isd.productconfirmation

import android.os.Bundle
import android.os.Parcelable
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView

import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProviders
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.google.android.gms.location.LocationSettingsRequest
import com.google.android.gms.location.SettingsClient
import com.google.android.libraries.places.api.model.Place
import com.google.android.libraries.places.api.net.PlacesClient
import com.lorriro.tez.R
import com.lorriro.tez.adapter.InvoiceNumberAdapter
import com.lorriro.tez.adapter.ProductConfirmationAdapter
import com.lorriro.tez.model.ProductCategoryData
import com.lorriro.tez.model.ProductGroupItem
import com.lorriro.tez.model.ProductListItem
import com.lorriro.tez.model.ProductSubCategory
import com.lorriro.tez.model.isd.ListingX
import com.lorriro.tez.model.isd.NewOrderCustomerList
import com.lorriro.tez.model.isd.Product
import com.lorriro.tez.screen.base.TezFragment
import com.lorriro.tez.screen.ui.isd.addcustomer.ISDAddCustomerViewModel
import com.lorriro.tez.screen.ui.isd.installation.InstallationDetailsActivity
import com.lorriro.tez.util.PrefHelper

class ISDCustomerProductConfirmationFragment : TezFragment(), View.OnClickListener {
    private lateinit var confirmationAdapter: ProductConfirmationAdapter
    private var selectedProduct: List<ProductCategoryData> = mutableListOf()
    private lateinit var customerName: String
    private lateinit var mActionActive: String
    private var business_ID: String? = null
    private var mSettingsClient: SettingsClient? = null
    private var mLocationSettingsRequest: LocationSettingsRequest? = null
    private var placesClient: PlacesClient? = null
    private var placeFromIntent: Place? = null
    /**
     * Holds the invoices of the latest response; each emission clears it and, for a non-null
     * listing, replaces it with a new copy.
     */
    private var mUpdatedProductList = mutableListOf<ListingX>()
    private lateinit var invoiceNumberAdapter: InvoiceNumberAdapter
    private lateinit var viewModel: ISDAddCustomerViewModel
    /**
     * Reused buffer that getProductLiistItem clears and refills on every call; callers turn it
     * straight into rows with getProductItems, which returns a new list.
     */
    private val productListItems = java.util.ArrayList<ProductListItem>()

    override fun onClick(view: View) {
        when(view.id){
            R.id.goBack -> {
                activity?.onBackPressed()
            }
        }
    }

    /**
     * Starts installation details for result only when actionView is true; customerName in the
     * bundle is set only in onCreate's role 3 branch outside ACTION_PICK_PRODUCTS.
     */
    fun onActionPerformed(actionView: Boolean) {
        if (actionView) {
            InstallationDetailsActivity.startActivityForResult(
                activity!!,
                this@ISDCustomerProductConfirmationFragment, getExtraInstallationDetail()
            )
        }
    }

    private fun getExtraInstallationDetail(): Bundle {
        return Bundle().apply {
            this.putString("intent_extra_key_1", customerName)
            this.putString("business_id", business_ID)
        }
    }

    companion object {
        @JvmStatic
        fun newInstance(action: String?, bundle: Bundle? = null) =
            ISDCustomerProductConfirmationFragment().apply {
                // The action and the optional nested bundle sit under separate keys; onCreate
                // reads products, business_id and the customer name from the nested bundle.
                arguments = Bundle().apply {
                    putString("intent_extra_key_1", action)
                    putBundle("intent_extra_key_2", bundle)
                }
            }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        arguments?.let {
            mActionActive = it.getString("intent_extra_key_1", null)
            if(it.getBundle("intent_extra_key_2") != null) {
                selectedProduct = it.getBundle("intent_extra_key_2")!!
                    .getParcelableArrayList<Parcelable>("intent_extra_data")!! as List<ProductCategoryData>

                // The role check runs only when a nested bundle exists; without one business_ID
                // stays null. Role 3 outside ACTION_PICK_PRODUCTS reads the id and name from the
                // bundle, and every other case sets an empty id, e.g. role 2 gives "".
                if (PrefHelper.getUser(activity!!)?.role == 3) {
                    if(mActionActive == "ACTION_PICK_PRODUCTS") {
                        business_ID = ""
                    } else {
                        business_ID = it.getBundle("intent_extra_key_2")!!.getString("business_id")!!
                        customerName = it.getBundle("intent_extra_key_2")!!.getString("intent_extra_key_1")!!
                    }
                } else {
                    business_ID = ""
                }
            }
        }

        viewModel = ViewModelProviders.of(this)
            .get(ISDAddCustomerViewModel::class.java)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        showLoading()
        // A null business_ID, which happens when no nested bundle was passed, is sent as empty,
        // as in the other cases that set no business id.
        viewModel.getNewOrderCustomer(business_ID.orEmpty())
        // Observers are attached after the request is sent; LiveData hands its latest value to a
        // new active observer, so an early response is still delivered.
        registerObservables()
    }

    private fun registerListeners() {
        // Called after each response, because each response creates a new invoiceNumberAdapter
        // that needs its own listener.
        invoiceNumberAdapter.setOnItemSelectListener(object : InvoiceNumberAdapter.OnItemSelectListener{
            override fun onItemSelection(itemSelected: ListingX, productList: RecyclerView) {
                println(getProductItems(getProductLiistItem(itemSelected.productList)))

                // Each selection builds a new confirmation adapter from that invoice's products
                // and installs it on the RecyclerView the invoice adapter passes in, replacing any
                // earlier one.
                confirmationAdapter = ProductConfirmationAdapter(context!!, getViewModeStatus(), getProductItems(getProductLiistItem(itemSelected.productList)))

                productList.adapter = confirmationAdapter
            }
        })
    }

    /**
     * Copies each Product field by field into the shared buffer, converting item with toInt and
     * leaving warehouse and replacement items null.
     */
    private fun getProductLiistItem(productList: List<Product>):ArrayList<ProductListItem> {
        productListItems.clear()
        productList
            .forEachIndexed { index, products ->
                productListItems.add(ProductListItem().apply {
                    groupName = products.groupName
                    groupId = products.groupId
                    item = products.item.toInt()
                    productId = products.productId
                    price = products.price
                    materialDescription = products.materialDescription
                    warehouse_item = null
                    replacement_item = null
                    net_amount = products.netAmount
                })
            }
        return productListItems
    }

    /**
     * ACTION_DMA_CUSTOMER_VIEW becomes ACTION_ORDER_PRODUCT_VIEW_MODE for the adapter; any other
     * action passes through unchanged.
     */
    private fun getViewModeStatus(): String {
        return if(mActionActive == "ACTION_DMA_CUSTOMER_VIEW") {
            "ACTION_ORDER_PRODUCT_VIEW_MODE"
        } else {
            mActionActive
        }
    }

    private fun controlUIComponents() {
        // Only ACTION_PROSPECT_PRODUCT_CONFIRM makes the back button visible; other actions leave
        // the layout's visibility as it is.
        when (mActionActive) {
            "ACTION_PROSPECT_PRODUCT_CONFIRM" -> {
                var back = requireView().findViewById<ImageView>(R.id.goBack)
                back.visibility = View.VISIBLE
            }
        }

    }

    private fun registerObservables() {
        viewModel.newOrderCustomerResponse.observe(this, Observer {
            hideLoading()
            // The list is cleared even when listing is null, in which case no new adapter is built
            // and the one already on screen stays.
            mUpdatedProductList.clear()

            if(it.listing != null) {
                mUpdatedProductList = it.listing!!.toMutableList()
                invoiceNumberAdapter  = InvoiceNumberAdapter(context!!, mUpdatedProductList)

                requireView().findViewById<RecyclerView>(R.id.selectedPdtList).adapter = invoiceNumberAdapter
                requireView().findViewById<RecyclerView>(R.id.selectedPdtList).layoutManager = LinearLayoutManager(context)

                // These run only after invoiceNumberAdapter is assigned, since registerListeners
                // reads that lateinit field.
                controlUIComponents()

                registerListeners()

            }

        })

        viewModel.newOrderCustomerError.observe(this, Observer {
            hideLoading()
            showAlertMessage(it.message)
        })

    }


    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        // Inflate the layout for this fragment
        return inflater.inflate(R.layout.prospect_selected_pdt_fragment, container, false)
    }

    /**
     * Flattens items into rows: per distinct groupId in first-seen order, one type-1 header, then
     * one type-2 row for each item of that group in input order. Example: groupIds A, B, A give A
     * header, A row, A row, B header, B row.
     */
    private fun getProductItems(productList: java.util.ArrayList<ProductListItem>?): ArrayList<ProductCategoryData> {
        var mProductItems = arrayListOf<ProductCategoryData>()
        // distinctBy keeps the first item of each groupId, so a header's name and quantity come
        // from that first item, not a total of the group.
        val listWithoutDuplicates = productList?.distinctBy { it?.groupId }
        listWithoutDuplicates?.forEach { item ->
            val filteredList = ((productList as java.util.ArrayList<ProductListItem>).filter { it?.groupId == item?.groupId })
            if(filteredList.isNotEmpty()) {
                val productGroupItemCat = ProductCategoryData(1,
                    ProductGroupItem().apply {
                        groupId = item?.groupId
                        groupName = item?.groupName
                        quantity = item?.item
                    }, null
                )
                mProductItems.add(productGroupItemCat)

                filteredList.forEach {
                    val productSubGroupItemCat = ProductCategoryData(2,
                        null, ProductSubCategory().apply {
                            groupId = it?.groupId
                            groupName = it?.groupName
                            quantity = it?.item
                            subCategoryName = it?.materialDescription
                            netAmount = it?.net_amount
                        }
                    )
                    mProductItems.add(productSubGroupItemCat)
                }
            }
        }

        return mProductItems
    }
}
