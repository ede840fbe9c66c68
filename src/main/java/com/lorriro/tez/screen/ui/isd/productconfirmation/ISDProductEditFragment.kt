/*
 * Shows a grouped, editable list of inventory products and passes the edited order lines to the
 * host when the user submits. It also has a separate location path that finds the device's current
 * place. The inventory is requested in onCreate. Its result is regrouped by getProductItems into
 * header rows (type 1) and product rows (type 2), which feed ISDProductConfirmationAdapter. On
 * submit, the adapter's rows replace selectedProduct; ISDselectedProduct then drops headers and
 * zero-quantity rows and hands the rest to the host ActionCallback. The location path runs
 * fetchCurrentPlace, a settings check, startCurrentPlaceRequest, getCurrentPlaceId and
 * getPlaceById, and ends in submitProductOrder.
 */
package com.lorriro.tez.screen.ui.isd.productconfirmation

import android.Manifest
import android.annotation.SuppressLint
import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.os.Handler
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView

import androidx.annotation.StringRes
import androidx.appcompat.app.AlertDialog
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProviders
import androidx.recyclerview.widget.RecyclerView

import com.google.android.gms.common.api.ApiException
import com.google.android.gms.common.api.ResolvableApiException
import com.google.android.gms.location.LocationRequest
import com.google.android.gms.location.LocationServices
import com.google.android.gms.location.LocationSettingsRequest
import com.google.android.gms.location.LocationSettingsStatusCodes
import com.google.android.gms.location.SettingsClient
import com.google.android.libraries.places.api.Places
import com.google.android.libraries.places.api.model.Place
import com.google.android.libraries.places.api.net.FetchPlaceRequest
import com.google.android.libraries.places.api.net.FetchPlaceResponse
import com.google.android.libraries.places.api.net.FindCurrentPlaceRequest
import com.google.android.libraries.places.api.net.FindCurrentPlaceResponse
import com.google.android.libraries.places.api.net.PlacesClient
import com.lorriro.tez.R
import com.lorriro.tez.adapter.ISDProductConfirmationAdapter
import com.lorriro.tez.adapter.itemList
import com.lorriro.tez.helpers.ActionCallback
import com.lorriro.tez.model.CreateOrderRequest
import com.lorriro.tez.model.ProductCategoryData
import com.lorriro.tez.model.ProductGroupItem
import com.lorriro.tez.model.ProductListItem
import com.lorriro.tez.model.ProductSubCategory
import com.lorriro.tez.screen.base.TezFragment
import com.lorriro.tez.screen.ui.isd.inventory.InventoryViewModel
import com.lorriro.tez.util.PrefHelper
import com.lorriro.tez.util.Util
import com.lorriro.tez.util.toast
import com.lorriro.tez.widget.TezButton

import java.util.Arrays

import kotlin.jvm.JvmStatic

import permissions.dispatcher.NeedsPermission
import permissions.dispatcher.OnNeverAskAgain
import permissions.dispatcher.OnPermissionDenied
import permissions.dispatcher.OnShowRationale
import permissions.dispatcher.PermissionRequest
import permissions.dispatcher.RuntimePermissions

/**
 * PermissionsDispatcher generates a helper class from the annotated permission methods below. Its
 * request-result handler is reached through the forwarding in onRequestPermissionsResult.
 */
@Suppress("UNCHECKED_CAST")
@RuntimePermissions
class ISDProductEditFragment : TezFragment(), View.OnClickListener {

    private lateinit var viewModel: InventoryViewModel
    /**
     * Holds the Place whose LAT_LNG getPlaceById fetched. It stays null until that fetch succeeds,
     * so submitProductOrder passes null coordinates before then.
     */
    private var placeFromIntent: Place? = null
    /**
     * Counts the delayed retries left for getCurrentPlaceId after status 8 failures. It is reset
     * to 15 after a success and again when the retries run out.
     */
    var retryCounter = 15
    /**
     * Both this and mLocationSettingsRequest are set by buildLocationSettingsRequest in
     * onViewCreated. While this client is null, fetchCurrentPlace does nothing at all.
     */
    private var mSettingsClient: SettingsClient? = null
    private var mLocationSettingsRequest: LocationSettingsRequest? = null
    /**
     * Created in startCurrentPlaceRequest. getCurrentPlaceId and getPlaceById use it, so neither
     * may run before that method.
     */
    private lateinit var placesClient: PlacesClient
    private lateinit var confirmationAdapter: ISDProductConfirmationAdapter
    /**
     * Flat rows for the adapter: type 1 rows are group headers holding a ProductGroupItem, and
     * type 2 rows are products holding a ProductSubCategory. The list is replaced when inventory
     * arrives and again from the adapter on submit.
     */
    private var selectedProduct: List<ProductCategoryData> = arrayListOf()
    private var mActionActive: String? = null

    companion object {
        @JvmStatic
        fun newInstance(action: String?, bundle: Bundle? = null): ISDProductEditFragment =
            ISDProductEditFragment().apply {
                // Stores the action under intent_extra_key_1 and nests the caller's bundle under
                // intent_extra_key_2. submitProductOrder later reads customer_id from that nested
                // bundle.
                val enclosing = Bundle().apply {
                    putString("intent_extra_key_1", action)
                    putBundle("intent_extra_key_2", bundle)
                }
                arguments = enclosing
            }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The inventory request starts here, before the view exists. The observers attached in
        // onViewCreated receive the result, because LiveData hands its latest value to an observer
        // once that observer becomes active.
        viewModel = ViewModelProviders.of(this).get(InventoryViewModel::class.java)
        viewModel.getInventory()
    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        return inflater.inflate(R.layout.product_confirmation_fragment, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Must run before any fetchCurrentPlace call, so that the settings client and the settings
        // request both exist.
        buildLocationSettingsRequest()
        // Starts with the empty selectedProduct. Rows arrive later through updateDataSet in the
        // inventory observer.
        confirmationAdapter =
            ISDProductConfirmationAdapter(context!!, "ACTION_ORDER_PRODUCT_EDIT_MODE", selectedProduct)
        view.findViewById<RecyclerView>(R.id.productConfirmationList).apply {
            adapter = confirmationAdapter
        }
        registerListeners()
        registerObservables()
    }

    private fun registerListeners() {
        requireView().findViewById<TezButton>(R.id.actionSubmit).setOnClickListener(this)
        requireView().findViewById<ImageView>(R.id.goBack).setOnClickListener(this)
    }

    private fun registerObservables() {
        // Observed with viewLifecycleOwner, so updates stop once the view is destroyed and never
        // reach a discarded adapter.
        viewModel.inventoryResponse.observe(viewLifecycleOwner, Observer {
            hideLoading()
            // The response's productList is regrouped by getProductItems into header and product
            // rows. A null list leaves the adapter empty.
            selectedProduct = getProductItems(it.productList)
            confirmationAdapter.updateDataSet(selectedProduct)
            lookUpCompleted()
        })

        // Ends the loading and lookup state the same way the success path does, then shows the
        // error's message.
        viewModel.inventoryError.observe(viewLifecycleOwner, Observer {
            hideLoading()
            lookUpCompleted()
            showAlertMessage(it.message)
        })
    }

    override fun onDestroy() {
        super.onDestroy()
        viewModel.onDestroy(this)
    }

    override fun onClick(view: View?) {
        when (view!!.id) {
            R.id.actionSubmit -> {
                // Reads the adapter's current rows, so ISDselectedProduct filters the quantities
                // as the user edited them.
                selectedProduct = confirmationAdapter.itemList
                // Only the list is sent on to the host; the user id in the pair is not used.
                val (integer, list) = ISDselectedProduct()
                // The host context must implement ActionCallback. Otherwise as? yields null and
                // the click has no effect.
                val callback = context as? ActionCallback
                callback?.onActionPerformed(
                    "ACTION_ORDER_PRODUCT_EDIT_MODE",
                    extras = list
                )
            }
            R.id.goBack -> {
                // Restyles the step icon in the host activity before asking the host to navigate
                // back.
                controlLayoutVisibility(false)
                val callback = context as? ActionCallback
                callback?.onActionPerformed(
                    "ACTION_GO_BACKWARD"
                )
            }

        }
    }

    private fun submitProductOrder() {

        val (integer, list) = ISDselectedProduct()
        // Casts the value getExtraData returns for intent_extra_key_2, the key newInstance used
        // for the nested bundle. Bundle.getInt returns 0 when customer_id is absent.
        val consumerId = (getExtraData("intent_extra_key_2") as Bundle).getInt(
            "customer_id"
        )
        // The coordinates come from placeFromIntent, so they are null unless getPlaceById's fetch
        // succeeded first.
        val createBookingRequest = CreateOrderRequest(
            integer,
            consumerId,
            placeFromIntent?.latLng?.latitude,
            placeFromIntent?.latLng?.longitude,
            list
        )
    }

    private fun selectedProduct(): Pair<Int?, List<ProductListItem>> {
        // Type 1 header rows are dropped, and so are rows whose quantity is exactly 0; a row with
        // a null quantity passes the filter. Example: the rows [header, product with quantity 0,
        // product with quantity 3] yield one ProductListItem.
        val filteredData =
            selectedProduct.filter { if (it.productSubCategory?.quantity == 0 || it.type == 1) false else true }
        // Takes the id of the user stored by PrefHelper; it is null if no user is stored.
        val userId = PrefHelper.getUser(context!!)?.id
        val productList: ArrayList<ProductListItem> = arrayListOf()

        filteredData.forEach {
            it.productSubCategory.apply {
                productList.add(
                    ProductListItem(
                        this?.groupId,
                        this?.quantity,
                        this?.productId,
                        this?.price,
                        this?.groupName,
                        this?.subCategoryName
                    )
                )
            }
        }
        return userId to productList
    }

    /**
     * Filters the same way as selectedProduct(), but each item also carries warehouse_item and
     * replacement_item. The filter looks only at quantity, so a row with quantity 0 is dropped
     * even when its warehouse_item is nonzero.
     */
    private fun ISDselectedProduct(): Pair<Int?, List<ProductListItem>> {
        val filteredData =
            selectedProduct.filter { if (it.productSubCategory?.quantity == 0 || it.type == 1) false else true }
        val userId = PrefHelper.getUser(context!!)?.id
        val productList: ArrayList<ProductListItem> = arrayListOf()

        filteredData.forEach {
            it.productSubCategory.apply {
                productList.add(
                    ProductListItem(
                        this?.groupId,
                        this?.quantity,
                        this?.productId,
                        this?.price,
                        this?.groupName,
                        this?.subCategoryName,
                        this?.warehouse_item,
                        this?.replacement_item
                    )
                )
            }
        }
        return userId to productList
    }

    /**
     * When isForward is true, the current-step icon gets a round, amber-tinted background; when
     * false, the next-step icon gets a dashed background. Both views are looked up in the host
     * activity, so the fragment must be attached.
     */
    private fun controlLayoutVisibility(isForward: Boolean) {
        val currentStep = activity!!.findViewById<ImageView>(R.id.iconOtherInfo)
        val upNext = activity!!.findViewById<ImageView>(R.id.iconCustomerInfo)
        if (isForward) {
            currentStep.setBackgroundResource(R.drawable.bg_round)
            Util.setBackgroundTint(context!!, currentStep, R.color.colorAmber400)
        } else {
            upNext.setBackgroundResource(R.drawable.shape_round_dashed_line_filled)
        }
    }

    private fun buildLocationSettingsRequest() {
        // Sets a 10 s interval, a 5 s fastest interval and high accuracy. This request is used
        // only to build the settings request that fetchCurrentPlace checks.
        LocationRequest.create()?.apply {
            interval = 10000
            fastestInterval = 5000
            priority = LocationRequest.PRIORITY_HIGH_ACCURACY
        }?.let { mLocationRequest ->
            mSettingsClient = LocationServices.getSettingsClient(activity!!)
            LocationSettingsRequest.Builder().addLocationRequest(mLocationRequest)
                .build().let {
                    mLocationSettingsRequest = it
                }
        }
    }

    override fun onRequestPermissionsResult(
        requestCode: Int,
        permissions: Array<String>,
        grantResults: IntArray
    ) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        // Forwards the result to the handler PermissionsDispatcher generates. That handler calls
        // fetchCurrentPlace when the permission is granted, and the denied or never-ask-again
        // methods otherwise.
        onRequestPermissionsResult(requestCode, grantResults)
    }

    @NeedsPermission(Manifest.permission.ACCESS_FINE_LOCATION)
    fun fetchCurrentPlace() {
        // Checks that the device's location settings satisfy the high-accuracy request before
        // asking Places for the current place.
        mSettingsClient?.checkLocationSettings(mLocationSettingsRequest)
            ?.addOnSuccessListener { startCurrentPlaceRequest() }
            ?.addOnFailureListener {
                resolveLocationProviderAccessRequestFailure(it)
            }
    }

    private fun resolveLocationProviderAccessRequestFailure(e: Exception?) {

        // Only the two status codes below are handled; any other code ends here with no message.
        val apiException = e as ApiException
        when (apiException.statusCode) {
            LocationSettingsStatusCodes.RESOLUTION_REQUIRED -> {

                try {
                    val rae = e as ResolvableApiException
                    rae.resolution.apply {
                        // Shows the system dialog to turn location on. The user's answer returns
                        // to onActivityResult under request code 100.
                        startIntentSenderForResult(intentSender, 100, null, 0, 0, 0, null)
                    }
                } catch (th: Exception) {
                    // If starting the dialog throws, a generic toast is shown instead.
                    activity?.let {
                        it.toast(getString(R.string.something_went_wrong))
                    }
                }
            }
            LocationSettingsStatusCodes.SETTINGS_CHANGE_UNAVAILABLE -> {
                val errorMessage =
                    "Location settings are inadequate, and cannot be " + "fixed here. Fix in Settings."
                activity?.let {
                    it.toast(errorMessage)
                }
            }
        }
    }

    private fun startCurrentPlaceRequest() {

        showLoading()
        // Places is initialized once per process with the key from resources, but a new client
        // replaces placesClient on every call, including restarts from onActivityResult.
        if (!Places.isInitialized()) {
            Places.initialize(context!!, getString(R.string.google_service_api_key))
        }
        placesClient = Places.createClient(context!!)
        getCurrentPlaceId()
    }

    @SuppressLint("MissingPermission")
    internal fun getCurrentPlaceId() {

        // Asks only for the ID here; getPlaceById fetches the coordinates separately.
        val placeFields: List<Place.Field> = Arrays.asList(
            Place.Field.ID
        )
        val request = FindCurrentPlaceRequest.builder(
            placeFields
        ).build()

        val placeResponse = placesClient.findCurrentPlace(request)
        // Starts with the most likely place, at position 0, and restores the full retry budget
        // after success.
        placeResponse.addOnSuccessListener { task ->
            getPlaceById(task, 0)
            retryCounter = 15
        }
            .addOnFailureListener { task ->
                hideLoading()
                // hideLoading runs on every failure, so the loader stays hidden while delayed
                // retries are pending.
                task as ApiException
                when (task.statusCode) {
                    // Internal error: retry after a second while attempts remain
                    8 -> {
                        // With the counter at 15, there are up to 15 delayed retries. The failure
                        // seen when the counter is 0 shows the alert and resets the counter to 15
                        // for the next lookup.
                        if (retryCounter > 0) {
                            // The isAdded check stops a scheduled retry from running after the
                            // fragment is detached.
                            Handler().postDelayed({ if (isAdded) getCurrentPlaceId() }, 1000)
                            retryCounter--
                            task.apply {
                                Log.d(
                                    "retrycount",
                                    ": $retryCounter"
                                )
                            }
                        } else {
                            hideLoading()
                            retryCounter = 15
                            showAlertMessage(task.message ?: getString(R.string.something_went_wrong))
                        }
                    }


                    else -> {

                        // Any other status code shows its message without retrying.
                        showAlertMessage(task.message ?: getString(R.string.something_went_wrong))
                    }
                }


            }

    }


    @SuppressLint("SetTextI18n")
    private fun getPlaceById(findCurrentPlaceResponse: FindCurrentPlaceResponse?, position: Int) {
        // getOrNull means an empty or too-short likelihood list gives a null placeId, and then the
        // method does nothing.
        val placeId = findCurrentPlaceResponse?.placeLikelihoods?.getOrNull(position)?.place?.id
        placeId?.let {
            // Fetches only LAT_LNG, which is all submitProductOrder reads from the place.
            val placeFields = listOf(Place.Field.LAT_LNG)
            val request2: FetchPlaceRequest =
                FetchPlaceRequest.builder(it, placeFields).build()
            placesClient.fetchPlace(request2)
                .addOnSuccessListener { response: FetchPlaceResponse? ->

                    placeFromIntent = response?.place
                    // The order is built only after the coordinates have arrived.
                    submitProductOrder()

                }.addOnFailureListener { exception: Exception ->
                    val apiException = exception as ApiException
                    // Example: with three likelihoods, 9013 failures move the lookup from position
                    // 0 to 1 and then to 2. A failure at position 2 finds that 2 >= 3 is false and
                    // shows the alert.
                    if (apiException.statusCode == 9013) {
                        // Fall back to the next likely place while there is one
                        if (findCurrentPlaceResponse?.placeLikelihoods!!.size - 1 >= position + 1) {
                            getPlaceById(findCurrentPlaceResponse, position + 1)

                        } else {
                            hideLoading()
                            showAlertMessage(
                                apiException.message ?: getString(R.string.something_went_wrong)
                            )
                        }
                    } else {
                        // Any other status code stops the fallback and shows the error.
                        hideLoading()
                        showAlertMessage(
                            apiException.message ?: getString(R.string.something_went_wrong)
                        )
                    }
                }


        }
    }


    /**
     * Only shows a toast, so no place lookup takes place after a denial.
     */
    @OnPermissionDenied(Manifest.permission.ACCESS_FINE_LOCATION)
    fun onLocationDenied() {
        activity?.let {
            it.toast(getString(R.string.permission_location_denied))
        }
    }

    @OnShowRationale(Manifest.permission.ACCESS_FINE_LOCATION)
    fun showRationaleForLocation(request: PermissionRequest) {
        // The dialog cannot be dismissed, so the user must choose. Allow re-issues the permission
        // request; Deny cancels it, which routes to onLocationDenied.
        showRationaleDialog(R.string.permission_location_rationale, request)
    }

    /**
     * The system will no longer show the prompt, so this method only informs the user.
     */
    @OnNeverAskAgain(Manifest.permission.ACCESS_FINE_LOCATION)
    fun onLocationNeverAskAgain() {
        activity?.let {
            it.toast(getString(R.string.permission_location_never_ask_again))
        }
    }

    private fun showRationaleDialog(@StringRes messageResId: Int, request: PermissionRequest) {
        AlertDialog.Builder(context!!)
            .setPositiveButton(R.string.action_allow) { _, _ -> request.proceed() }
            .setNegativeButton(R.string.action_deny) { _, _ -> request.cancel() }
            .setCancelable(false)
            .setMessage(messageResId)
            .show()
    }

    @SuppressLint("SetTextI18n")
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        when (requestCode) {
            // Code 100 matches the resolution dialog started in
            // resolveLocationProviderAccessRequestFailure.
            100 -> {
                when (resultCode) {
                    Activity.RESULT_OK -> {
                        // After the user turns location on, the place lookup restarts one second
                        // later without a new settings check. Handler() posts to the current
                        // thread's Looper.
                        Handler().postDelayed({
                            startCurrentPlaceRequest()
                        }, 1000)
                    }
                    // Declining leaves no lookup running; the user only sees a toast.
                    Activity.RESULT_CANCELED -> {
                        activity?.let {
                            it.toast(getString(R.string.error_turn_on_location_service))
                        }
                    }
                }


            }
        }
    }


    /**
     * distinctBy keeps the first item of each groupId in input order, and a null groupId forms one
     * group. Each group yields a header row followed by copies of its members. Example: the input
     * A1, B1, A2 gives [header A, A1, A2, header B, B1]. A null or empty list gives an empty
     * result.
     */
    private fun getProductItems(productList: ArrayList<ProductSubCategory>?): ArrayList<ProductCategoryData> {

        val itemData = arrayListOf<ProductCategoryData>()

        val groupList = productList?.distinctBy { category ->
            category?.groupId
        }

        groupList?.forEach { header ->
            val productChildren = arrayListOf<ProductSubCategory?>().apply {
                // Scans the whole list once per group, so the cost grows with groups times items,
                // but members keep their original order.
                productList.forEach { child ->
                    if (child?.groupId == header?.groupId) {
                        add(child)
                    }
                }
            }

            if (productChildren.isNotEmpty()) {

                ProductGroupItem().apply {
                    groupId = header?.groupId
                    groupName = header?.groupName
                    // The header quantity sums warehouse_item, replacement_item and quantity over
                    // the group's members. Null or empty strings count as 0, and a non-numeric
                    // string makes toInt throw NumberFormatException. Example: (quantity 2, "1",
                    // "") and (null, "3", "4") give 3 + 7 = 10.
                    var headerQuantity = 0
                    productChildren.forEach { subItem ->
                        val warehouseItemQty =
                            if (subItem?.warehouse_item.isNullOrEmpty()) 0 else subItem?.warehouse_item?.toInt()
                        val replacementItemQty =
                            if (subItem?.replacement_item.isNullOrEmpty()) 0 else subItem?.replacement_item?.toInt()
                        val currentQty = subItem?.quantity ?: 0
                        headerQuantity += (warehouseItemQty ?: 0).plus(
                            replacementItemQty ?: 0
                        ).plus(currentQty)
                    }
                    quantity = headerQuantity


                    // Adds the header as a type 1 row carrying this ProductGroupItem and no
                    // subcategory. The role check leads to the same row either way.
                    val user = PrefHelper.getUser(activity!!)
                    if (user?.role == 3) {
                        itemData.add(
                            ProductCategoryData(
                                1,
                                this,
                                null
                            )
                        )
                    } else {
                        itemData.add(ProductCategoryData(1, this, null))
                    }


                }


                productChildren.forEach { subItem ->
                    val subCategory = ProductSubCategory()
                    subCategory.groupId = subItem?.groupId
                    subCategory.groupName = subItem?.groupName
                    subCategory.quantity = subItem?.quantity
                    subCategory.subCategoryName = subItem?.subCategoryName
                    subCategory.warehouse_item = subItem?.warehouse_item
                    subCategory.replacement_item = subItem?.replacement_item
                    subCategory.productId = subItem?.productId
                    subCategory.price = subItem?.price

                    // Adds the copy as a type 2 row with no group item. The role check again leads
                    // to the same row either way.
                    val user = PrefHelper.getUser(activity!!)
                    if (user?.role == 3) {
                        itemData.add(
                            ProductCategoryData(
                                2,
                                null,
                                subCategory
                            )
                        )
                    } else {
                        itemData.add(ProductCategoryData(2, null, subCategory))
                    }

                }
            }
        }
        // The rows are ordered as each header followed by its products, then the next header.
        return itemData
    }
}
