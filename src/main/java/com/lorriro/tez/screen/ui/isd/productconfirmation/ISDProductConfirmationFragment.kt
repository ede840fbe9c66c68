/*
 * Shows a list of product categories and, on submit, either passes the chosen items to the host
 * activity or places an order tagged with the device's location. The fragment arguments carry an
 * action string and a nested bundle with the product list, and the action decides button text,
 * visibility and which path submit takes. Ordering runs in this order: a permission check, a
 * location settings check (whose resolution dialog returns on request code 100), a Places
 * current-place lookup with timed retries, a place fetch for coordinates, and finally the view
 * model's submitOrder. Order results come back through view-model observables, and placesClient,
 * placeFromIntent and retryCounter are shared across these asynchronous callbacks.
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
import android.widget.LinearLayout
import androidx.annotation.StringRes
import androidx.appcompat.app.AlertDialog
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProviders
import androidx.recyclerview.widget.RecyclerView
import com.google.android.gms.common.api.ApiException
import com.google.android.gms.common.api.CommonStatusCodes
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
import com.google.android.libraries.places.api.net.FetchPlaceResponse
import com.google.android.libraries.places.api.net.FindCurrentPlaceRequest
import com.google.android.libraries.places.api.net.FindCurrentPlaceResponse
import com.google.android.libraries.places.api.net.PlacesClient
import com.lorriro.tez.R
import com.lorriro.tez.adapter.ISDProductConfirmationAdapter
import com.lorriro.tez.data.response.RemoteStatus
import com.lorriro.tez.helpers.ActionCallback
import com.lorriro.tez.model.CreateOrderRequest
import com.lorriro.tez.model.ProductCategoryData
import com.lorriro.tez.model.ProductListItem
import com.lorriro.tez.screen.base.TezFragment
import com.lorriro.tez.screen.ui.general.productconfirmation.ProductConfirmationViewModel
import com.lorriro.tez.util.PrefHelper
import com.lorriro.tez.util.Util
import com.lorriro.tez.util.toast
import com.lorriro.tez.widget.TezButton
import permissions.dispatcher.NeedsPermission
import permissions.dispatcher.OnNeverAskAgain
import permissions.dispatcher.OnPermissionDenied
import permissions.dispatcher.OnShowRationale
import permissions.dispatcher.PermissionRequest
import permissions.dispatcher.RuntimePermissions

/**
 * PermissionsDispatcher generates fetchCurrentPlaceWithPermissionCheck and the two-argument
 * onRequestPermissionsResult helper used below from the annotated location methods.
 */
@RuntimePermissions
class ISDProductConfirmationFragment : TezFragment(), View.OnClickListener {

    private lateinit var viewModel: ProductConfirmationViewModel
    private lateinit var confirmationAdapter: ISDProductConfirmationAdapter

    /**
     * Set only in onCreate from the arguments; it steers layout, adapter mode and the submit path,
     * so reading it before onCreate has set it throws.
     */
    private lateinit var mActionActive: String
    /**
     * Filled by a successful place fetch; its coordinates go into the order request, and both stay
     * null if it is null or has no latLng.
     */
    private var placeFromIntent: Place? = null
    /**
     * Created in startCurrentPlaceRequest, which must run before getCurrentPlaceId or getPlaceById
     * touch this lateinit client.
     */
    private lateinit var placesClient: PlacesClient


    /**
     * Both are built in onViewCreated; while they are null, the safe calls in fetchCurrentPlace
     * skip the settings check.
     */
    private var mSettingsClient: SettingsClient? = null
    private var mLocationSettingsRequest: LocationSettingsRequest? = null
    /**
     * Retries left for the current-place lookup on status 8; it is reset to 15 after a success or
     * after the retries run out.
     */
    private var retryCounter = 15
    /**
     * Holds the full unfiltered list; filtering for submission happens only in the selection
     * methods.
     */
    private var selectedProduct: List<ProductCategoryData> = ArrayList()
    /**
     * Replaces the list from outside; it needs confirmationAdapter and the view, so it must not be
     * called before onViewCreated.
     */
    fun updateProductSelection(products: List<ProductCategoryData>) {
        selectedProduct= products
        confirmationAdapter.updateDataSet(selectedProduct)
        updateProgressStatus()
    }


    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        arguments?.run {
            mActionActive = getString("intent_extra_key_1", null)
            // When the nested bundle is present, its "intent_extra_data" list must also be
            // present, or the second !! throws.
            if (getBundle("intent_extra_key_2") != null) {
                selectedProduct =
                    getBundle("intent_extra_key_2")!!.getParcelableArrayList("intent_extra_data")!!
            }

        }
        viewModel = ViewModelProviders.of(this).get(ProductConfirmationViewModel::class.java)
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View = inflater.inflate(R.layout.product_confirmation_fragment, container, false)

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Built before any click so that fetchCurrentPlace already has a settings client and
        // request.
        buildLocationSettingsRequest()
        // The adapter gets the mapped mode, so the DMA customer view renders like the order view
        // mode.
        confirmationAdapter = ISDProductConfirmationAdapter(
            requireContext(),
            getViewModeStatus(),
            selectedProduct
        )

        requireView().findViewById<RecyclerView>(R.id.productConfirmationList).adapter =
            confirmationAdapter

        controlUIComponents()
        registerListeners()
        registerObservables()
        // Runs last because it reads views and the list already given to the adapter.
        updateProgressStatus()
    }

    private fun updateProgressStatus() {
        // Order view mode hides the bottom bar entirely, so there is no submit; the two DMA views
        // only relabel the submit button as next.
        if (mActionActive == "ACTION_ORDER_PRODUCT_VIEW_MODE") {
            requireView().findViewById<LinearLayout>(R.id.bottomLayout).visibility = View.GONE
        } else if (mActionActive == "ACTION_DMA_OPPORTUNITY_VIEW") {
            requireView().findViewById<TezButton>(R.id.actionSubmit).text = getString(R.string.action_next)
        }else if(mActionActive== "ACTION_DMA_CUSTOMER_VIEW"){
            requireView().findViewById<TezButton>(R.id.actionSubmit).text  = getString(R.string.action_next)
        }


        // Decided on the whole list, so entries later filtered out by quantity still count as
        // items here.
        if (selectedProduct.isEmpty()) {
            showLookUpMessage(getString(R.string.label_no_items))
        } else {
            lookUpCompleted()
        }
    }

    /**
     * Maps the DMA customer view to order view mode; every other action passes through unchanged.
     */
    private fun getViewModeStatus(): String {
        if (mActionActive == "ACTION_DMA_CUSTOMER_VIEW") {
            return "ACTION_ORDER_PRODUCT_VIEW_MODE"
        } else {
            return mActionActive
        }
    }

    private fun controlUIComponents() {
        when (mActionActive) {
            "ACTION_PROSPECT_PRODUCT_CONFIRM" -> {
                // Only prospect confirmation shows the back arrow; the listener is still attached
                // in every mode.
                requireView().findViewById<ImageView>(R.id.goBack).visibility = View.VISIBLE
            }
        }
    }

    private fun registerListeners() {
        requireView().findViewById<TezButton>(R.id.actionSubmit).setOnClickListener(this)
        requireView().findViewById<ImageView>(R.id.goBack).setOnClickListener(this)
    }

    private fun registerObservables() {
        // Observed with the view lifecycle as owner, so the observers live for the view's
        // lifetime and are removed when the view is destroyed.
        viewModel.createOrderResponse.observe(viewLifecycleOwner, Observer {
            // On success, hides loading, toasts the response message and reports the action to the
            // host without a product list.
            hideLoading()
            activity?.toast(it!!.message)
            (context as? ActionCallback)?.onActionPerformed(mActionActive)
        })

        viewModel.createOrderError.observe(viewLifecycleOwner, Observer { e ->
            hideLoading()
            // On failure, only hides loading and shows the error; the host is not notified.
            showAlertMessage(e.message)
        })
    }

    override fun onDestroy() {
        super.onDestroy()
        viewModel.onDestroy(this)
    }

    override fun onClick(view: View?) {
        when (view!!.id) {
            R.id.actionSubmit -> {
                // Only the filtered product list is used here; the user id in the pair is ignored.
                val (_, products) = ISDselectedProduct()
                // Pick actions hand the filtered list to the host even when it is empty; the
                // remaining actions need at least one product and go through the permission-gated
                // location flow.
                if (isProductPickAction()) {
                    (context as? ActionCallback)?.onActionPerformed(mActionActive, products)
                } else {
                    if (products.isNotEmpty()) {
                        // Runs fetchCurrentPlace once the location permission is granted;
                        // otherwise the rationale, denied or never-ask handlers below are called.
                        fetchCurrentPlaceWithPermissionCheck()
                    } else {
                        activity?.toast("Please select product quantity")
                    }
                }
            }

            R.id.goBack -> {
                // Resets the customer info icon in the activity before telling the host to move
                // back.
                controlLayoutVisibility(false)
                (context as? ActionCallback)?.onActionPerformed("ACTION_GO_BACKWARD")
            }
        }
    }

    /**
     * Six actions count as picking, so submit returns items to the host; any other action places
     * an order.
     */
    private fun isProductPickAction(): Boolean {
        return when (mActionActive) {
            "ACTION_PROSPECT_PRODUCT_CONFIRM" -> true
            "ACTION_DMA_PROSPECT_TO_OPPORTUNITY_CONVERT" -> true
            "ACTION_DMA_OPPORTUNITY_VIEW" -> true
            "ACTION_DMA_CUSTOMER_VIEW" -> true
            "ACTION_OPPORTUNITY_TO_CUSTOMER_CONVERT" -> true
            "ACTION_PICK_ISD_PRODUCTS" -> true
            else -> false
        }
    }

    /**
     * Reached only after a successful place fetch. The nested bundle is cast without a null check,
     * and Bundle.getInt gives 0 when "customer_id" is absent.
     */
    private fun submitProductOrder() {
        val (userId, products) = ISDselectedProduct()
        val customerId = (getExtraData("intent_extra_key_2") as Bundle).getInt("customer_id")
        val request = CreateOrderRequest(
            userId,
            customerId,
            placeFromIntent?.latLng?.latitude,
            placeFromIntent?.latLng?.longitude,
            products
        )
        viewModel.submitOrder(
            request
        )
    }

    private fun selectedProduct(): Pair<Int?, List<ProductListItem>> {
        // Same filter as ISDselectedProduct, but the items are built without the warehouse and
        // replacement fields.
        val products =
            this.selectedProduct.filter { it.productSubCategory?.quantity != 0 && it.type != 1 }
        val userId = PrefHelper.getUser(requireContext())?.id
        return Pair(userId, products.map {
            ProductListItem(
                it.productSubCategory?.groupId,
                it.productSubCategory?.quantity,
                it.productSubCategory?.productId,
                it.productSubCategory?.price,
                it.productSubCategory?.groupName,
                it.productSubCategory?.subCategoryName,

                )
        })
    }
/**
 * Keeps entries whose quantity is not 0 and whose type is not 1; a null subcategory or quantity
 * passes, since null != 0. For example, quantities 2, 0 and null with type 0 keep the first and
 * third entries. The user id is null when PrefHelper returns no user.
 */
private fun ISDselectedProduct(): Pair<Int?, List<ProductListItem>> {
    val products =
        this.selectedProduct.filter { it.productSubCategory?.quantity != 0 && it.type != 1 }
    val userId = PrefHelper.getUser(requireContext())?.id
    return Pair(userId, products.map {
        ProductListItem(
            it.productSubCategory?.groupId,
            it.productSubCategory?.quantity,
            it.productSubCategory?.productId,
            it.productSubCategory?.price,
            it.productSubCategory?.groupName,
            it.productSubCategory?.subCategoryName,
            it.productSubCategory?.warehouse_item,
            it.productSubCategory?.replacement_item

            )
    })
}


    /**
     * Looks the icons up in the activity's view tree; forward rounds and amber-tints the
     * other-info icon, backward gives the customer-info icon the dashed shape.
     */
    private fun controlLayoutVisibility(isForward: Boolean) {
        val iconOtherInfo = requireActivity().findViewById<ImageView>(R.id.iconOtherInfo)
        val iconCustomerInfo = requireActivity().findViewById<ImageView>(R.id.iconCustomerInfo)
        if (isForward) {
            iconOtherInfo.setBackgroundResource(R.drawable.bg_round)
            Util.setBackgroundTint(requireContext(), iconOtherInfo, R.color.colorAmber400)
        } else {
            iconCustomerInfo.setBackgroundResource(R.drawable.shape_round_dashed_line_filled)
        }
    }

    /**
     * The request is used only to check device settings: a 10 s interval, 5 s fastest interval and
     * high accuracy. No updates are ever requested with it.
     */
    private fun buildLocationSettingsRequest() {
        LocationRequest.create()?.let { locationRequest ->
            locationRequest.interval = 10000
            locationRequest.fastestInterval = 5000
            locationRequest.priority = LocationRequest.PRIORITY_HIGH_ACCURACY
            locationRequest.let {
                mSettingsClient = LocationServices.getSettingsClient(requireActivity())
                mLocationSettingsRequest = LocationSettingsRequest.Builder().apply {
                    addLocationRequest(it)
                }.build()
            }
        }
    }

    override fun onRequestPermissionsResult(
        requestCode: Int,
        permissions: Array<String>,
        grantResults: IntArray
    ) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        // Hands the result to the generated dispatcher so the annotated location methods get
        // called.
        onRequestPermissionsResult(requestCode, grantResults)
    }

    @NeedsPermission(Manifest.permission.ACCESS_FINE_LOCATION)
    fun fetchCurrentPlace() {
        // A settings success starts the place lookup; a failure goes to the resolution handler.
        mSettingsClient?.checkLocationSettings(mLocationSettingsRequest)
            ?.addOnSuccessListener(object : OnSuccessListener<LocationSettingsResponse> {
                override fun onSuccess(p0: LocationSettingsResponse?) {
                    startCurrentPlaceRequest()
                }
            })
            ?.addOnFailureListener(object : OnFailureListener {
                override fun onFailure(e: Exception) {
                    resolveLocationProviderAccessRequestFailure(e)
                }
            })
    }

    private fun resolveLocationProviderAccessRequestFailure(e: Exception) {
        // The cast assumes an ApiException. Status codes other than the two handled here end
        // silently, with no loading shown yet.
        when ((e as ApiException).statusCode) {
            CommonStatusCodes.RESOLUTION_REQUIRED -> {
                try {
                    val resolvableApiException = e as ResolvableApiException
                    // Started from the fragment so the settings dialog result reaches this
                    // fragment's onActivityResult under request code 100.
                    startIntentSenderForResult(
                        resolvableApiException.resolution.intentSender,
                        100,
                        null,
                        0,
                        0,
                        0,
                        null
                    )
                } catch (sie: Exception) {
                    activity?.toast(getString(R.string.something_went_wrong))
                }
            }
            LocationSettingsStatusCodes.SETTINGS_CHANGE_UNAVAILABLE -> {
                activity?.toast("Location settings are inadequate, and cannot be fixed here. Fix in Settings.")
            }
        }
    }

    private fun startCurrentPlaceRequest() {
        showLoading()
        // Initialize the SDK
        if (!Places.isInitialized()) {
            // The SDK is initialized once per process, but a fresh client is created on every
            // lookup.
            Places.initialize(requireContext(), getString(R.string.google_service_api_key))
        }
        // Create a new Places client instance
        placesClient = Places.createClient(requireContext())
        getCurrentPlaceId()
    }

    @SuppressLint("MissingPermission")
    internal fun getCurrentPlaceId() {
        val placeFields = listOf<Place.Field>(Place.Field.ID)
        val request = FindCurrentPlaceRequest.builder(placeFields).build()
        placesClient.findCurrentPlace(request)
            .addOnSuccessListener(object : OnSuccessListener<FindCurrentPlaceResponse?> {
                override fun onSuccess(findCurrentPlaceResponse: FindCurrentPlaceResponse?) {
                    // Starts with the most likely place at index 0 and resets the retry budget.
                    getPlaceById(findCurrentPlaceResponse, 0)
                    retryCounter = 15
                }
            })
            .addOnFailureListener(object : OnFailureListener {
                override fun onFailure(e: Exception) {
                    // Loading is hidden before any retry, so no indicator shows while retries
                    // wait.
                    hideLoading()
                    if ((e as ApiException).statusCode == 8) {  //8: INTERNAL_ERROR
                        // Each failure posts a retry after 1000 ms and lowers the counter: the
                        // first failure leaves 14, and after fifteen retries the counter is 0, so
                        // the next failure shows the alert. The isAdded check skips retries once
                        // the fragment is detached.
                        if (retryCounter > 0) {
                            // Task listeners without an executor run on the main thread, so this
                            // Handler posts to the main looper.
                            val handler = Handler()
                            handler.postDelayed(object : Runnable {
                                override fun run() {
                                    if (isAdded) getCurrentPlaceId()
                                }
                            }, 1000)
                            retryCounter = retryCounter - 1
                            Log.d("retrycount", ": $retryCounter")
                        } else {
                            hideLoading()
                            retryCounter = 15
                            showAlertMessage(e.message ?: getString(R.string.something_went_wrong))
                        }
                    } else {
                        showAlertMessage(e.message ?: getString(R.string.something_went_wrong))
                    }
                }
            })
    }

    /**
     * Fetches only LAT_LNG for the chosen likelihood; on success it stores the place and submits
     * the order, and loading stays up until the order observers hide it.
     */
    @SuppressLint("SetTextI18n")
    private fun getPlaceById(
        findCurrentPlaceResponse: FindCurrentPlaceResponse?,
        currentPlacePosition: Int
    ) {
        // Only the first likelihood with an id is used. If the response or its likelihood list is
        // null or empty, nothing is fetched and the loading indicator shown by
        // startCurrentPlaceRequest stays up.
        val placeId = findCurrentPlaceResponse?.placeLikelihoods?.getOrNull(currentPlacePosition)?.place?.id
        if (placeId != null) {
            val placeFields1 = listOf<Place.Field>(Place.Field.LAT_LNG)
            val request1 =
                FetchPlaceRequest.builder(placeId, placeFields1).build()
            placesClient.fetchPlace(request1)
                .addOnSuccessListener(object : OnSuccessListener<FetchPlaceResponse?> {
                    override fun onSuccess(fetchPlaceResponse: FetchPlaceResponse?) {
                        placeFromIntent = fetchPlaceResponse?.place
                        submitProductOrder()
                    }
                }).addOnFailureListener(object : OnFailureListener {
                    override fun onFailure(e: Exception) {
                        // On this status, try the next likely place if there is one
                        if ((e as ApiException).statusCode == 9013) {
                            // With three likelihoods, positions 0, 1 and 2 are tried; at position
                            // 2 the test reads 2 >= 3, so the alert is shown. A next likelihood
                            // with a null id fetches nothing.
                            if (findCurrentPlaceResponse!!.placeLikelihoods.size - 1 >= currentPlacePosition + 1) {
                                getPlaceById(findCurrentPlaceResponse, currentPlacePosition + 1)
                            } else {
                                hideLoading()
                                showAlertMessage(e.message ?: getString(R.string.something_went_wrong))
                            }
                        } else {
                            hideLoading()
                            showAlertMessage(e.message ?: getString(R.string.something_went_wrong))
                        }
                    }
                })
        }
    }

    /**
     * Called when the user refuses the permission, including through the rationale dialog's deny
     * button.
     */
    @OnPermissionDenied(Manifest.permission.ACCESS_FINE_LOCATION)
    fun onLocationDenied() {
        activity?.toast(getString(R.string.permission_location_denied))
    }

    @OnShowRationale(Manifest.permission.ACCESS_FINE_LOCATION)
    fun showRationaleForLocation(request: PermissionRequest) {
        showRationaleDialog(R.string.permission_location_rationale, request)
    }

    @OnNeverAskAgain(Manifest.permission.ACCESS_FINE_LOCATION)
    fun onLocationNeverAskAgain() {
        // After never ask again, the user gets only this toast and the order is not placed.
        activity?.toast(getString(R.string.permission_location_never_ask_again))
    }

    /**
     * Not cancelable, so the user must choose: allow makes the library request the permission
     * again, and deny cancels the request.
     */
    private fun showRationaleDialog(@StringRes messageResId: Int, request: PermissionRequest) {
        AlertDialog.Builder(requireContext())
            .setPositiveButton(
                R.string.action_allow
            ) { _, _ -> request.proceed() }
            .setNegativeButton(R.string.action_deny
            ) { _, _ -> request.cancel() }
            .setCancelable(false)
            .setMessage(messageResId)
            .show()
    }

    /**
     * Handles only request code 100 from the settings resolution dialog; other codes and result
     * values are ignored.
     */
    @SuppressLint("SetTextI18n")
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        when (requestCode) {
            100 -> {
                when (resultCode) {
                    Activity.RESULT_OK -> {
                        // Waits one second after the user enables location before starting the
                        // place lookup.
                        Handler().postDelayed(object : Runnable {
                            override fun run() {
                                startCurrentPlaceRequest()
                            }
                        }, 1000)

                    }
                    Activity.RESULT_CANCELED -> {
                        activity?.toast(getString(R.string.error_turn_on_location_service))
                    }
                }
            }
        }
    }


    companion object {
        /**
         * The action goes under the first key and the optional nested bundle under the second;
         * onCreate reads its product list, and submitProductOrder looks it up again for
         * "customer_id".
         */
        @JvmStatic
        fun newInstance(action: String?, bundle: Bundle? = null) =
            ISDProductConfirmationFragment().apply {
                arguments = Bundle().apply {
                    putString("intent_extra_key_1", action)
                    putBundle("intent_extra_key_2", bundle)
                }
            }
    }
}
