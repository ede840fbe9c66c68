/*
 * Shows the products chosen in an earlier step, lets the user confirm them, and then either hands
 * the list back to the host or places an order tagged with the device's current place. Arguments
 * from newInstance set the action string and the product list in onCreate; the action then drives
 * the adapter mode, the button label and what a submit click does. An order runs as a chain of
 * calls: location permission, location settings check, Places current-place lookup, then a
 * coordinate fetch, and finally the view model's submitOrder. The view model's LiveData observers
 * end the chain with a toast or an alert, and the host activity hears about results through
 * ActionCallback when it implements it.
 */
package com.lorriro.tez.screen.ui.general.productconfirmation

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
import android.widget.LinearLayout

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
import com.google.android.gms.location.LocationSettingsResponse
import com.google.android.gms.location.LocationSettingsStatusCodes
import com.google.android.gms.location.SettingsClient
import com.google.android.gms.tasks.OnFailureListener
import com.google.android.gms.tasks.OnSuccessListener
import com.google.android.libraries.places.api.Places
import com.google.android.libraries.places.api.model.Place
import com.google.android.libraries.places.api.net.FetchPlaceRequest
import com.google.android.libraries.places.api.net.FindCurrentPlaceRequest
import com.google.android.libraries.places.api.net.FindCurrentPlaceResponse
import com.google.android.libraries.places.api.net.PlacesClient
import com.lorriro.tez.R
import com.lorriro.tez.adapter.ProductConfirmationAdapter
import com.lorriro.tez.adapter.updateDataSet
import com.lorriro.tez.data.response.Error
import com.lorriro.tez.data.response.RemoteStatus
import com.lorriro.tez.helpers.ActionCallback
import com.lorriro.tez.model.CreateOrderRequest
import com.lorriro.tez.model.ProductCategoryData
import com.lorriro.tez.model.ProductListItem
import com.lorriro.tez.screen.base.TezFragment
import com.lorriro.tez.screen.ui.isd.installation.InstallationDetailsActivity
import com.lorriro.tez.util.PrefHelper
import com.lorriro.tez.util.Util
import com.lorriro.tez.util.toast
import com.lorriro.tez.widget.TezButton

import java.util.ArrayList

import permissions.dispatcher.NeedsPermission
import permissions.dispatcher.OnNeverAskAgain
import permissions.dispatcher.OnPermissionDenied
import permissions.dispatcher.OnShowRationale
import permissions.dispatcher.PermissionRequest
import permissions.dispatcher.RuntimePermissions

@RuntimePermissions
class ProductConfirmationFragment : TezFragment(), View.OnClickListener {

    /**
     * Created in onCreate after the arguments are read; its observers are attached in
     * registerObservables with this fragment as lifecycle owner.
     */
    private lateinit var viewModel: ProductConfirmationViewModel
    /**
     * Action string from argument key "intent_extra_key_1". It decides adapter mode, bottom bar
     * visibility, button text and the submit path.
     */
    private lateinit var mActionActive: String
    private lateinit var confirmationAdapter: ProductConfirmationAdapter
    /**
     * Full list as shown in the adapter, including rows that selectedProduct() later drops for
     * zero quantity or type 1.
     */
    private var selectedProduct: List<ProductCategoryData> = ArrayList()
    private lateinit var placesClient: PlacesClient

    /**
     * Set to an empty string in every onCreate branch except role 3 with a non-pick action, where
     * it comes from the nested bundle's "business_id".
     */
    private var business_ID: String? = null
    private lateinit var customerName: String


    /**
     * Place holding the coordinates used by submitProductOrder; written only by a successful
     * fetchPlace in getPlaceById.
     */
    private var placeFromIntent: Place? = null
    /**
     * Both settings fields are built in onViewCreated; while mSettingsClient is null,
     * fetchCurrentPlace's safe-call chain does nothing.
     */
    private var mLocationSettingsRequest: LocationSettingsRequest? = null
    private var mSettingsClient: SettingsClient? = null


    /**
     * Needs onViewCreated to have run first, because it uses the lateinit adapter and
     * requireView(); the empty-list message is recomputed afterwards.
     */
    fun updateProductSelection(products: List<ProductCategoryData>) {
        selectedProduct = products
        confirmationAdapter.updateDataSet(selectedProduct)
        updateProgressStatus()
    }

    /**
     * Passes this fragment as the result target, so the started activity's result comes back to
     * this fragment's onActivityResult.
     */
    fun onActionPerformed(actionView:Boolean) {
       if (actionView){
           InstallationDetailsActivity.startActivityForResult(activity!!, this, getExtraInstallationDetail())
       }
    }

    /**
     * Reads customerName, which onCreate assigns only in the role 3, non-pick branch.
     */
    private fun getExtraInstallationDetail(): Bundle {
       val extra=Bundle()

        extra.putString("intent_extra_key_1", customerName)
        extra.putString("business_id", business_ID)
        return extra
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // The nested bundle under "intent_extra_key_2" must hold a parcelable list under
        // "intent_extra_data". For role 3 with a non-pick action it must also hold "business_id"
        // and a customer name under "intent_extra_key_1"; the !! operators throw if any of these
        // are missing.
        arguments?.let {
            mActionActive = it.getString("intent_extra_key_1", null)
            if (it.getBundle("intent_extra_key_2") != null) {
                selectedProduct = it.getBundle("intent_extra_key_2")!!.getParcelableArrayList("intent_extra_data")!!

                activity!!.let { context ->
                    when ((PrefHelper.getUser(context))?.role) {

                        3 -> {
                            if (mActionActive == "ACTION_PICK_PRODUCTS") {
                                business_ID = ""
                            } else {
                                business_ID = it.getBundle("intent_extra_key_2")!!.getString("business_id")!!
                                customerName=it.getBundle("intent_extra_key_2")!!.getString("intent_extra_key_1")!!
                            }

                        }

                        else -> {
                            business_ID = ""
                        }
                    }

                }
            }
        }
        viewModel = ViewModelProviders.of(this).get(ProductConfirmationViewModel::class.java)
    }


    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        return inflater.inflate(R.layout.product_confirmation_fragment, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        buildLocationSettingsRequest()
        // The adapter gets the mapped mode from getViewModeStatus, while the rest of the fragment
        // keeps testing the raw mActionActive.
        confirmationAdapter = ProductConfirmationAdapter(requireContext(), getViewModeStatus(), selectedProduct)
        requireView().findViewById<RecyclerView>(R.id.productConfirmationList).adapter = confirmationAdapter

        controlUIComponents()
        registerListeners()
        registerObservables()

        // Run last, so the empty state reflects the list read in onCreate.
        updateProgressStatus()

    }

    /**
     * In read-only mode the whole bottom bar is hidden. The two DMA view actions keep the bar but
     * relabel the submit button as Next; any other action keeps the layout's own label.
     */
    private fun updateProgressStatus() {
        if (mActionActive == "ACTION_ORDER_PRODUCT_VIEW_MODE") {
            requireView().findViewById<LinearLayout>(R.id.bottomLayout).visibility = View.GONE
        } else {

            when (mActionActive) {
                "ACTION_DMA_OPPORTUNITY_VIEW" -> requireView().findViewById<TezButton>(R.id.actionSubmit).text = getString(R.string.action_next)
                "ACTION_DMA_CUSTOMER_VIEW" -> requireView().findViewById<TezButton>(R.id.actionSubmit).text = getString(R.string.action_next)
            }
        }
        if (selectedProduct.isEmpty()) {
            showLookUpMessage(getString(R.string.label_no_items))
        } else {
            lookUpCompleted()
        }
    }

    /**
     * Example: "ACTION_DMA_CUSTOMER_VIEW" becomes "ACTION_ORDER_PRODUCT_VIEW_MODE", so the adapter
     * renders read-only. The bottom bar stays visible, however, because updateProgressStatus
     * checks the unmapped action.
     */
    private fun getViewModeStatus(): String {
        return when (mActionActive) {
            "ACTION_DMA_CUSTOMER_VIEW" -> "ACTION_ORDER_PRODUCT_VIEW_MODE"
            else -> mActionActive
        }
    }

    private fun controlUIComponents() {
        when (mActionActive) {
            "ACTION_PROSPECT_PRODUCT_CONFIRM" -> {
                requireView().findViewById<ImageView>(R.id.goBack).visibility = View.VISIBLE
            }
        }
    }

    private fun registerListeners() {
        requireView().findViewById<TezButton>(R.id.actionSubmit).setOnClickListener(this)
        requireView().findViewById<ImageView>(R.id.goBack).setOnClickListener(this)
    }

    private fun registerObservables() {
        viewModel.createOrderResponse.observe(this, object : Observer<RemoteStatus?> {

            // Runs after submitProductOrder's request succeeds. It clears the loading shown by
            // startCurrentPlaceRequest, toasts the server message and reports the current action
            // to the host.
            override fun onChanged(it: RemoteStatus?) {
                hideLoading()
                activity?.let { activity -> toast(activity, it?.message) }
                (context as? ActionCallback)?.onActionPerformed(mActionActive)
            }
        })

        // On failure only the loading indicator is cleared and the message is shown; the host is
        // not notified.
        viewModel.createOrderError.observe(this, object : Observer<Error> {

            override fun onChanged(it: Error?) {
                hideLoading()
                showAlertMessage(it?.message)
            }
        })
    }

    override fun onDestroy() {
        super.onDestroy()
        viewModel.onDestroy(this)
    }

    override fun onClick(v: View) {
        when (v.id) {
            R.id.actionSubmit -> {
                // first is the user id and second the filtered product list.
                val qtyEntered = selectedProduct()
                // Pick-style actions hand the filtered list straight to the host, even when it is
                // empty. Other actions need at least one item and then start the location
                // permission and place chain that ends in an order.
                if (isProductPickAction()) {
                    (context as? ActionCallback)?.onActionPerformed(mActionActive, qtyEntered.second)
                } else if (qtyEntered.second.isNotEmpty())
                    fetchCurrentPlaceWithPermissionCheck()
                else activity?.let { it1 -> toast(it1, "Please select product quantity") }
            }
            R.id.goBack -> {
                controlLayoutVisibility(false)
                (context as? ActionCallback)?.onActionPerformed("ACTION_GO_BACKWARD")
            }

        }
    }

    /**
     * Actions that return the selection to the host instead of creating an order from this screen.
     */
    private fun isProductPickAction() =
        when (mActionActive) {
            "ACTION_PICK_PRODUCTS",
            "ACTION_PROSPECT_PRODUCT_CONFIRM",
            "ACTION_DMA_PROSPECT_TO_OPPORTUNITY_CONVERT",
            "ACTION_DMA_OPPORTUNITY_VIEW",
            "ACTION_DMA_CUSTOMER_VIEW",
            "ACTION_OPPORTUNITY_TO_CUSTOMER_CONVERT" -> true
            else -> false
        }

    /**
     * Runs only from getPlaceById's success path. The latitude and longitude are null when the
     * fetched place has no LatLng.
     */
    private fun submitProductOrder() {
        val qtyEntered = selectedProduct()
        // Customer id comes from the nested argument bundle's "customer_id" key.
        val customerId = (getExtraData("intent_extra_key_2") as Bundle).getInt("customer_id")
        val request = CreateOrderRequest(qtyEntered.first, customerId, placeFromIntent?.latLng?.latitude, placeFromIntent?.latLng?.longitude, qtyEntered.second)
        viewModel.submitOrder(request)
    }

    /**
     * Example: items with quantity 2 and type 0, with quantity 0, and with type 1 leave only the
     * first. An item whose sub-category or quantity is null is kept, because null == 0 is false.
     */
    private fun selectedProduct(): Pair<Int?, List<ProductListItem>> {
        val products = selectedProduct.filter {
            !(it.productSubCategory?.quantity == 0 || it.type == 1)

        }

        val userId = PrefHelper.getUser(context!!)?.id
        val productList = mutableListOf<ProductListItem>().apply {
            addAll(products.map { ProductListItem(it.productSubCategory?.groupId, it.productSubCategory?.quantity, it.productSubCategory?.productId,it.productSubCategory?.price,it.productSubCategory?.groupName,it.productSubCategory?.subCategoryName) })
        }
        return userId to productList
    }

    /**
     * Works on icons in the host activity's layout, not in this fragment's view. Going forward
     * tints the back icon amber; going back only changes the forward icon's background.
     */
    private fun controlLayoutVisibility(isForward: Boolean) {
        val iconBack = activity!!.findViewById<ImageView>(R.id.iconOtherInfo)
        val iconForward = activity!!.findViewById<ImageView>(R.id.iconCustomerInfo)

        if (isForward) {
            iconBack.setBackgroundResource(R.drawable.bg_round)
            Util.setBackgroundTint(context!!, iconBack, R.color.colorAmber400)
        } else {
            iconForward.setBackgroundResource(R.drawable.shape_round_dashed_line_filled)
        }

    }

    companion object {
        @JvmStatic
        fun newInstance(action: String?, extra: Bundle? = null): ProductConfirmationFragment = ProductConfirmationFragment().apply {
            arguments = Bundle().apply {

                putString("intent_extra_key_1", action)
                putBundle("intent_extra_key_2", extra)
            }
        }
    }


    // Google Place API
    private fun buildLocationSettingsRequest() {
        // Requests updates every 10 s with a fastest rate of 5 s at high accuracy. These values
        // are what checkLocationSettings judges the device settings against.
        val locationRequest = LocationRequest.create()
        locationRequest?.let { locationRequest1 ->
            locationRequest1.interval = 10000
            locationRequest1.fastestInterval = 5000
            locationRequest1.priority = LocationRequest.PRIORITY_HIGH_ACCURACY
            locationRequest?.let { locationRequest2 ->
                mSettingsClient = LocationServices.getSettingsClient(activity!!)
                val builder = LocationSettingsRequest.Builder()
                builder.addLocationRequest(locationRequest2)
                mLocationSettingsRequest = builder.build()
            }
        }
    }


    /**
     * Hands the result to the PermissionsDispatcher handler for this fragment. That handler calls
     * fetchCurrentPlace, onLocationDenied or onLocationNeverAskAgain.
     */
    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        onRequestPermissionsResult(requestCode, grantResults)
    }

    /**
     * Reached only through fetchCurrentPlaceWithPermissionCheck once fine location is granted. The
     * place lookup starts only after the device settings satisfy the request built in
     * buildLocationSettingsRequest.
     */
    @NeedsPermission(Manifest.permission.ACCESS_FINE_LOCATION)
    fun fetchCurrentPlace() {
        mSettingsClient?.checkLocationSettings(mLocationSettingsRequest)
                ?.addOnSuccessListener(object : OnSuccessListener<LocationSettingsResponse> {
                    override fun onSuccess(p0: LocationSettingsResponse?) {
                        startCurrentPlaceRequest()
                    }
                })
                ?.addOnFailureListener { exception -> resolveLocationProviderAccessRequestFailure(exception) }
    }

    /**
     * Status codes other than the two handled below end the chain with no message.
     */
    private fun resolveLocationProviderAccessRequestFailure(exception: Exception) {
        val statusCode = (exception as ApiException).statusCode
        when (statusCode) {
            LocationSettingsStatusCodes.RESOLUTION_REQUIRED -> {
                try {
                    // Show the resolution dialog; the result arrives in onActivityResult().
                    val rae = exception as ResolvableApiException
                    // Calling the fragment's own startIntentSenderForResult sends the result,
                    // under request code 100, to this fragment's onActivityResult.
                    startIntentSenderForResult(rae.resolution.intentSender, 100, null, 0, 0, 0, null)
                } catch (sie: Exception) {
                    activity?.let { toast(it, getString(R.string.something_went_wrong)) }
                }
            }
            LocationSettingsStatusCodes.SETTINGS_CHANGE_UNAVAILABLE -> {
                activity?.let { toast(it, "Location settings are inadequate, and cannot be fixed here. Fix in Settings.") }
            }
        }
    }

    /**
     * Shows loading for the whole chain. Places is initialised once per process with the key from
     * resources, and a new client is created on every call and kept for the later lookups.
     */
    private fun startCurrentPlaceRequest() {
        showLoading()
        if (!Places.isInitialized()) {
            Places.initialize(context!!, getString(R.string.google_service_api_key))
        }
        placesClient = Places.createClient(context!!)
        getCurrentPlaceId()
    }

    // Remaining retries while the current place lookup fails with status code 8
    internal var retryCounter = 15
    @SuppressLint("MissingPermission")
    fun getCurrentPlaceId() {
        // Only place IDs are requested here; coordinates are fetched per place in getPlaceById.
        val placeFields = listOf(Place.Field.ID)
        val request = FindCurrentPlaceRequest.builder(placeFields).build()
        val placeResponse = placesClient!!.findCurrentPlace(request)
        placeResponse.addOnSuccessListener(object : OnSuccessListener<FindCurrentPlaceResponse> {
            override fun onSuccess(findCurrentPlaceResponse: FindCurrentPlaceResponse?) {
                getPlaceById(findCurrentPlaceResponse, 0)
                retryCounter = 15
            }

        }).addOnFailureListener(object : OnFailureListener {
            override fun onFailure(e: Exception) {
                hideLoading()
                if ((e as ApiException).statusCode == 8) {
                    if (retryCounter > 0) {
                        Handler().postDelayed(object : Runnable {
                            override fun run() {
                                // The isAdded check stops a pending retry from running after the
                                // fragment has been detached.
                                if (isAdded) getCurrentPlaceId()
                            }
                        }, 1000)
                        retryCounter--
                        Log.d("retrycount", ": $retryCounter")

                    } else {
                        hideLoading()
                        retryCounter = 15
                        val message = e?.message ?: getString(R.string.something_went_wrong)
                        showAlertMessage(message)
                    }
                } else {
                    val message = e?.message ?: getString(R.string.something_went_wrong)
                    showAlertMessage(message)
                }

            }
        })
    }

    @SuppressLint("SetTextI18n")
    private fun getPlaceById(findCurrentPlaceResponse: FindCurrentPlaceResponse?, currentPlacePosition: Int) {

        // An empty placeLikelihoods list or a null id at this position ends the chain silently,
        // with the loading indicator left as it is.
        val placeId = findCurrentPlaceResponse?.placeLikelihoods?.getOrNull(currentPlacePosition)?.place?.id
        if (placeId != null) {
            val placeFields = listOf(Place.Field.LAT_LNG)
            val request = FetchPlaceRequest.builder(placeId, placeFields).build()
            placesClient!!.fetchPlace(request)
                    .addOnSuccessListener { response ->
                        placeFromIntent = response?.place
                        submitProductOrder()
                    }.addOnFailureListener { exception ->
                        if ((exception as ApiException).statusCode == 9013) {
                            // True while a next index exists. Example: with 3 likelihoods at
                            // position 1, 2 >= 2 moves on to index 2; at position 2, 2 >= 3 fails
                            // and the alert is shown.
                            if ((findCurrentPlaceResponse!!.placeLikelihoods.size - 1) >= (currentPlacePosition + 1)) {
                                getPlaceById(findCurrentPlaceResponse, currentPlacePosition + 1)
                            } else {
                                hideLoading()
                                val message = exception?.message ?: getString(R.string.something_went_wrong)
                                showAlertMessage(message)
                            }
                        } else {
                            hideLoading()
                            val message = exception?.message ?: getString(R.string.something_went_wrong)
                            showAlertMessage(message)
                        }
                    }

        }
    }


    @OnPermissionDenied(Manifest.permission.ACCESS_FINE_LOCATION)
    fun onLocationDenied() {
        activity?.let { toast(it, getString(R.string.permission_location_denied)) }
    }

    @OnShowRationale(Manifest.permission.ACCESS_FINE_LOCATION)
    fun showRationaleForLocation(request: PermissionRequest) {
        showRationaleDialog(R.string.permission_location_rationale, request)
    }

    @OnNeverAskAgain(Manifest.permission.ACCESS_FINE_LOCATION)
    fun onLocationNeverAskAgain() {
        activity?.let { toast(it, getString(R.string.permission_location_never_ask_again)) }
    }

    private fun showRationaleDialog(@StringRes messageResId: Int, request: PermissionRequest) {
        // Not cancelable, so the dialog closes only through Allow or Deny and the request is
        // always either proceeded or cancelled.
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
            // 100 is the request code passed with the resolution dialog in
            // resolveLocationProviderAccessRequestFailure.
            100 -> {
                when (resultCode) {
                    Activity.RESULT_CANCELED -> {
                        activity?.let { toast(it, getString(R.string.error_turn_on_location_service)) }
                    }
                    // When the user turns location on, the place lookup restarts after one second
                    // without checking the settings again.
                    Activity.RESULT_OK -> Handler().postDelayed(object : Runnable {
                        override fun run() {
                            startCurrentPlaceRequest()
                        }
                    }, 1000)
                }
            }
        }
    }
}
