/*
 * Shows a form that turns a prospect into an opportunity and sends it, with the device location,
 * to DMAConvertToOpportunityViewModel. onCreate reads the extras and onViewCreated wires observers
 * and listeners, then starts the stage data set request. That request's response either loads an
 * existing opportunity into the form ("action_view") or just fills in the default status. On
 * submit, the fields are validated, then a location is needed: a permission check, a location
 * settings check and two Places calls (current place id, then its coordinates) run before
 * convertToOpportunity. The mSelected* fields mirror the dialog choices, placeFromIntent caches
 * the location, and mCreateProspectRequestStatus records that a submit is waiting on that
 * location.
 */
package com.lorriro.tez.screen.ui.dma.addopportunity

import android.Manifest.permission.ACCESS_FINE_LOCATION
import android.annotation.SuppressLint
import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.os.Handler
import android.text.TextUtils
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.annotation.StringRes
import androidx.appcompat.app.AlertDialog
import androidx.core.view.isGone
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProviders
import com.google.android.gms.common.api.ApiException
import com.google.android.gms.common.api.ResolvableApiException
import com.google.android.gms.location.LocationRequest
import com.google.android.gms.location.LocationServices
import com.google.android.gms.location.LocationSettingsRequest
import com.google.android.gms.location.LocationSettingsStatusCodes
import com.google.android.gms.location.SettingsClient
import com.google.android.gms.tasks.OnSuccessListener
import com.google.android.libraries.places.api.Places
import com.google.android.libraries.places.api.model.Place
import com.google.android.libraries.places.api.net.FetchPlaceRequest
import com.google.android.libraries.places.api.net.FindCurrentPlaceRequest
import com.google.android.libraries.places.api.net.FindCurrentPlaceResponse
import com.google.android.libraries.places.api.net.PlacesClient
import com.google.android.material.textfield.TextInputLayout
import com.lorriro.tez.R
import com.lorriro.tez.model.ProductListItem
import com.lorriro.tez.model.dma.ProspectToOpportunity
import com.lorriro.tez.screen.base.TezFragment
import com.lorriro.tez.util.afterTextChanged
import com.lorriro.tez.util.nullOrValue
import com.lorriro.tez.util.toast
import com.lorriro.tez.util.PrefHelper
import kotlinx.android.synthetic.main.dma_add_opportunity_fragment.*
import permissions.dispatcher.NeedsPermission
import permissions.dispatcher.OnNeverAskAgain
import permissions.dispatcher.OnPermissionDenied
import permissions.dispatcher.OnShowRationale
import permissions.dispatcher.PermissionRequest
import permissions.dispatcher.RuntimePermissions

/**
 * PermissionsDispatcher generates fetchCurrentPlaceWithPermissionCheck and the
 * onRequestPermissionsResult(requestCode, grantResults) extension from the annotated methods
 * below.
 */
@RuntimePermissions
class DMAConvertToOpportunityFragment : TezFragment(), View.OnClickListener {

    /**
     * Created in onCreate, so it must not be touched before then.
     */
    private lateinit var viewModel: DMAConvertToOpportunityViewModel

    /**
     * If getExtraData returns null, Kotlin's toString gives the text "null", which is not
     * "action_view", so the create branch runs.
     */
    private var mActiveAction: String? = null

    /**
     * Stage id taken from the same index as the chosen stageName, or from a loaded opportunity;
     * sent as mSelectedStage.
     */
    private var mSelectedStage: Int? = null
    private var mSelectedInvoiceStatus: String? = null
    /**
     * Shown in the opportunity field when the action is not "action_view"; populateData overwrites
     * it otherwise.
     */
    private var mSelectedOpportunityStatus: String? = "Open"
    private var mSelectedLostStatus: String? = null
    /**
     * Products passed in as an extra; they drive the quantity and value fields and are sent as
     * mSku.
     */
    private var selectedProduct: List<ProductListItem> = arrayListOf()

    private lateinit var placesClient: PlacesClient
    /**
     * Both are built in buildLocationSettingsRequest; fetchCurrentPlace uses null-safe calls, so
     * nothing happens if they are still null.
     */
    private var mLocationSettingsRequest: LocationSettingsRequest? = null
    private var mSettingsClient: SettingsClient? = null
    /**
     * Coordinates from a successful Places fetch; once set, later submits skip the location
     * lookup.
     */
    private var placeFromIntent: Place? = null
    /**
     * True while a submit waits for a location; getPlaceById only continues to
     * convertToOpportunity while it is true.
     */
    var mCreateProspectRequestStatus = false

    /**
     * Also reset to 15 after any successful findCurrentPlace.
     */
    var retryCounter = 15

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        return inflater.inflate(R.layout.dma_add_opportunity_fragment, container, false)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        mActiveAction = getExtraData("action").toString()
        // The extra must be a List of ProductListItem; the cast is unchecked.
        selectedProduct = getExtraData("intent_extra_data") as List<ProductListItem>
        viewModel = ViewModelProviders.of(this).get(DMAConvertToOpportunityViewModel::class.java)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Listeners are set before fetchRemoteData fills orderQuantity and orderValue, so those
        // setText calls already pass through the text watchers and clear any error on those
        // fields.
        registerObservables()
        registerListeners()
        fetchRemoteData()
        // Must run before any submit reaches fetchCurrentPlace, which checks settings against this
        // request.
        buildLocationSettingsRequest()
    }
    private fun buildLocationSettingsRequest() {
        // The request is only handed to the settings client to check whether the device settings
        // meet it (10 s interval, 5 s fastest, high accuracy); no location updates are requested
        // here.
        LocationRequest.create()?.apply {
            interval = 10000
            fastestInterval = 5000
            priority = LocationRequest.PRIORITY_HIGH_ACCURACY
        }?.let {
            // Needs the fragment to be attached to an activity.
            mSettingsClient = LocationServices.getSettingsClient(activity!!)
            val builder = LocationSettingsRequest.Builder()
            builder.addLocationRequest(it)
            mLocationSettingsRequest = builder.build()
        }
    }
    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        // Hands the result to the generated handler, which calls fetchCurrentPlace on grant or the
        // denied or never-ask callbacks otherwise.
        onRequestPermissionsResult(requestCode, grantResults)
    }

    /**
     * Also run by lookUpButton; each call recomputes the totals from selectedProduct and asks
     * again for the data set, whose response drives performTaskByAction.
     */
    private fun fetchRemoteData() {
        startLookUp()
        orderQuantity.setText(getSkuQuantity())
        orderValue.setText(getSkuValue())
        viewModel.fetchProspectDataSet()
    }

    /**
     * For "action_view" the existing opportunity is loaded by the "customer_id" extra and its
     * response ends the lookup; otherwise the lookup ends here with the default status shown.
     */
    private fun performTaskByAction() {
        if (mActiveAction == "action_view") {
            actionSubmit.setText(R.string.action_update)
            viewModel.getOpportunity(getExtraData("customer_id").toString())
        } else {
            opportunity.setText(mSelectedOpportunityStatus)
            lookUpCompleted()
        }
    }

    /**
     * Sums each product's item value, counting null as 0; for items 2, null and 3 the result is
     * "5".
     */
    private fun getSkuQuantity(): String {
        var quantity = 0
        for (item in selectedProduct) {
            val q = item.item
            quantity += q ?: 0
        }
        return quantity.toString()
    }

    /**
     * Adds item times price for each product; a null item adds 0 and a null price counts as 0.0.
     * Two at 250.0 plus one at 100.0 gives "600.0".
     */
    private fun getSkuValue(): String {
        var value = 0.0
        for (item in selectedProduct) {
            val q = item.item
            val va = q?.toDouble()?.times((item.price ?: 0.0))
            value += va ?: 0.0
        }
        return value.toString()
    }

    /**
     * All observers are tied to this fragment's lifecycle. Success of the final create shows a
     * toast and closes the activity, while its error leaves the form open behind an alert.
     */
    private fun registerObservables() {
        with(viewModel) {
            opportunityDataSetResponse.observe(this@DMAConvertToOpportunityFragment, Observer {
                performTaskByAction()
            })
            opportunityDetailResponse.observe(this@DMAConvertToOpportunityFragment, Observer {
                lookUpCompleted()
                populateData(it)
            })
            opportunityDataSetError.observe(this@DMAConvertToOpportunityFragment, Observer {
                showLookUpMessage(it.message, true)
            })
            opportunityDetailsError.observe(this@DMAConvertToOpportunityFragment, Observer {
                showLookUpMessage(it.message, true)
            })
            opportunityResponse.observe(this@DMAConvertToOpportunityFragment, Observer {
                hideLoading()
                activity?.toast(it.message)
                activity?.finish()
            })
            createOpportunityError.observe(this@DMAConvertToOpportunityFragment, Observer {
                hideLoading()
                showAlertMessage(it.message)
            })
        }
    }

    /**
     * Copies values into both the text fields and the mSelected* fields, so submitting without
     * reopening a dialog sends the loaded values. Hiding the lost wrapper when the lost status is
     * null or empty also makes validation skip that field.
     */
    private fun populateData(businessItem: ProspectToOpportunity) {
        opportunityStage.setText(businessItem.stageName)
        invoiceTime.setText(businessItem.tentativeTime)
        opportunity.setText(businessItem.opportunityStatus)
        opportunityLost.setText(businessItem.opportunityLostStatus)
        advanceCollected.setText(businessItem.advanceAmount)
        remarks.setText(businessItem.remark)
        opportunityLostWrapper.isGone = businessItem.opportunityLostStatus.isNullOrEmpty()

        mSelectedStage = businessItem.stageId
        mSelectedInvoiceStatus = businessItem.tentativeTime
        mSelectedOpportunityStatus = businessItem.opportunityStatus
        mSelectedLostStatus = businessItem.opportunityLostStatus
    }

    /**
     * Clicks are routed through onClick by view id; the text watchers clear a field's error once
     * it has text and rerun full validation when it is emptied.
     */
    private fun registerListeners() {
        actionSubmit.setOnClickListener(this)
        lookUpButton.setOnClickListener(this)
        opportunityStage.setOnClickListener(this)
        invoiceTime.setOnClickListener(this)
        opportunity.setOnClickListener(this)
        opportunityLost.setOnClickListener(this)

        opportunityStage.afterTextChanged {
            instantInputValidation(it, opportunityStageWrapper)
        }
        opportunityLost.afterTextChanged {
            instantInputValidation(it, opportunityLostWrapper)
        }
        invoiceTime.afterTextChanged {
            instantInputValidation(it, invoiceTimeWrapper)
        }
        opportunity.afterTextChanged {
            instantInputValidation(it, opportunityWrapper)
        }
        orderQuantity.afterTextChanged {
            instantInputValidation(it, orderQuantityWrapper)
        }
        orderValue.afterTextChanged {
            instantInputValidation(it, orderValueWrapper)
        }
        advanceCollected.afterTextChanged {
            instantInputValidation(it, advanceCollectedWrapper)
        }
    }

    /**
     * On empty input the full validation runs, so the error may show on an earlier empty field
     * rather than the edited one.
     */
    private fun instantInputValidation(inputField: String, textInputLayout: TextInputLayout) {
        if (!TextUtils.isEmpty(inputField)) {
            clearInputError(textInputLayout)
        } else {
            validateLeadInfoInputs()
        }
    }

    override fun onClick(view: View?) {
        when (view!!.id) {
            R.id.lookUpButton -> fetchRemoteData()

            R.id.opportunityStage -> showOpportunityStages()

            R.id.invoiceTime -> showInvoiceTimes()

            R.id.opportunity -> showOpportunityStatusList()

            R.id.opportunityLost -> showOpportunityStatusLostList()

            // With a cached location the submit is sent at once; otherwise the flag makes a
            // successful place fetch continue into convertToOpportunity.
            R.id.actionSubmit -> if (validateLeadInfoInputs()) {
                if (placeFromIntent != null) {
                    convertToOpportunity()
                } else {
                    mCreateProspectRequestStatus = true
                    fetchCurrentPlaceWithPermissionCheck()
                }
            }
        }
    }

    /**
     * Does nothing until the data set has loaded; the chosen index picks both the shown name and
     * its stageId from the same list.
     */
    private fun showOpportunityStages() {
        val values = viewModel.opportunityDataSetResponse.value
        values?.let {
            val items = values.map { e -> e.stageName }.toTypedArray()
            if (items.isNullOrEmpty()) {
                activity?.toast(getString(R.string.label_no_items))
                return
            }
            val builder = AlertDialog.Builder(context!!)
            builder.setItems(items) { _, which ->
                opportunityStage.setText(items[which])
                mSelectedStage = values[which].stageId
            }
            builder.show()
        }
    }

    private fun showInvoiceTimes() {
        val items = resources.getStringArray(R.array.dma_time_invoice)
        if (items.isNullOrEmpty()) {
            activity?.toast(getString(R.string.label_no_items))
            return
        }
        val builder = AlertDialog.Builder(context!!)
        builder.setItems(items) { _, which ->
            invoiceTime.setText(items[which])
            mSelectedInvoiceStatus = items[which]
        }
        builder.show()
    }

    /**
     * Any new status clears the lost reason, and the lost field is shown only for the entry at
     * index 3 of dma_opportunity_status, so that array's order matters.
     */
    private fun showOpportunityStatusList() {
        val items = resources.getStringArray(R.array.dma_opportunity_status)
        if (items.isNullOrEmpty()) {
            activity?.toast(getString(R.string.label_no_items))
            return
        }
        val builder = AlertDialog.Builder(context!!)
        builder.setItems(items) { _, which ->
            opportunity.setText(items[which])
            mSelectedOpportunityStatus = items[which]
            opportunityLost.text = null
            mSelectedLostStatus = null
            opportunityLostWrapper.isGone = (which != 3)
        }
        builder.show()
    }

    private fun showOpportunityStatusLostList() {
        val items = resources.getStringArray(R.array.dma_opportunity_status_lost_categories)
        if (items.isNullOrEmpty()) {
            activity?.toast(getString(R.string.label_no_items))
            return
        }
        val builder = AlertDialog.Builder(context!!)
        builder.setItems(items) { _, which ->
            opportunityLost.setText(items[which])
            mSelectedLostStatus = items[which]
        }
        builder.show()
    }

    /**
     * The flag is cleared first, so a later place lookup not started by a submit only hides
     * loading. Latitude and longitude are null when no place was fetched.
     */
    private fun convertToOpportunity() {
        showLoading()
        mCreateProspectRequestStatus = false

        val prospectToOpportunity : ProspectToOpportunity = ProspectToOpportunity(
            mOpportunityStatus = mSelectedOpportunityStatus,
            mStatusLostReason = mSelectedLostStatus,
            mUserID = PrefHelper.getUser(context!!)?.id,
            mSelectedStage = mSelectedStage,
            mRemark = remarks.nullOrValue(),
            mTentativeTime = mSelectedInvoiceStatus,
            mAdvanceAmount = advanceCollected.nullOrValue(),
            mSku = selectedProduct,
            mSuspectID = null,
            mLatitude = placeFromIntent?.latLng?.latitude,
            mLongitude = placeFromIntent?.latLng?.longitude
        )
        viewModel.createOpportunity(mActiveAction, getExtraData("customer_id").toString(), prospectToOpportunity)
    }

    /**
     * Checks run in this order and stop at the first failure, so only one field shows an error per
     * call. The lost field is checked only while visible, and the advance amount only when
     * nullOrValue gives a value.
     */
    private fun validateLeadInfoInputs(): Boolean {
        val result = when {
            TextUtils.isEmpty(opportunityStage.text) -> {
                showInputError(opportunityStageWrapper, R.string.error_required)
                false
            }
            TextUtils.isEmpty(invoiceTime.text) -> {
                showInputError(invoiceTimeWrapper, R.string.error_required)
                false
            }
            TextUtils.isEmpty(opportunity.text) -> {
                showInputError(opportunityWrapper, R.string.error_required)
                false
            }
            opportunityLostWrapper.visibility == View.VISIBLE && TextUtils.isEmpty(opportunityLost.text) -> {
                showInputError(opportunityLostWrapper, R.string.error_required)
                false
            }
            TextUtils.isEmpty(orderQuantity.text) -> {
                showInputError(orderQuantityWrapper, R.string.error_required)
                false
            }
            TextUtils.isEmpty(orderValue.text) -> {
                showInputError(orderValueWrapper, R.string.error_required)
                false
            }
            advanceCollected.nullOrValue() != null && !isValidAdvanceAmount() -> {
                showInputError(advanceCollectedWrapper, R.string.error_advance_amount)
                false
            }
            else -> true
        }
        return result
    }

    /**
     * The advance text must parse as an Int, or toInt throws NumberFormatException; an advance of
     * "600" against an order total of 500.0 returns false.
     */
    private fun isValidAdvanceAmount(): Boolean {
        val advanceAmount = advanceCollected.text.toString().toInt()
        // getSkuValue() yields a decimal string such as "500.0"
        val orderAmount = getSkuValue().toDouble()
        return advanceAmount <= orderAmount
    }

    override fun onDestroy() {
        super.onDestroy()
        viewModel.onDestroy(this)
    }

     /**
      * Starts the same permission-checked lookup without setting the submit flag, so success only
      * caches the location and hides loading.
      */
     fun onActionPerformed() {
        fetchCurrentPlaceWithPermissionCheck()
    }
    /**
     * Reached only once the permission is granted. A settings failure clears the submit flag, so a
     * location fetched after resolving the settings is cached but not submitted.
     */
    @NeedsPermission(ACCESS_FINE_LOCATION)
    fun fetchCurrentPlace() {
        mSettingsClient?.checkLocationSettings(mLocationSettingsRequest)?.addOnSuccessListener(OnSuccessListener {
                    startCurrentPlaceRequest()
                })
                ?.addOnFailureListener { exception ->
                    mCreateProspectRequestStatus = false
                    resolveLocationProviderAccessRequestFailure(exception)
                }
    }

    /**
     * placesClient is lateinit and is set here, so this must run before getCurrentPlaceId or
     * getPlaceById; Places is initialised once with the key resource.
     */
    private fun startCurrentPlaceRequest() {
        showLoading()
        if (!Places.isInitialized()) {
            Places.initialize(context!!, getString(R.string.google_service_api_key))
        }
        placesClient = Places.createClient(context!!)
        getCurrentPlaceId()
    }

    /**
     * The exception is cast to ApiException. RESOLUTION_REQUIRED opens the system dialog under
     * request code 100, handled in onActivityResult; SETTINGS_CHANGE_UNAVAILABLE shows a toast;
     * other codes do nothing.
     */
    private fun resolveLocationProviderAccessRequestFailure(exception: Exception?) {
        when ((exception as ApiException).statusCode) {
            LocationSettingsStatusCodes.RESOLUTION_REQUIRED -> {
                try {
                    val resolvableApiException = exception as ResolvableApiException
                    startIntentSenderForResult(resolvableApiException.resolution.intentSender,
                                    100, null, 0, 0, 0,null)
                } catch (e: java.lang.Exception){
                    activity?.toast(getString(R.string.something_went_wrong))
                }
            }
            LocationSettingsStatusCodes.SETTINGS_CHANGE_UNAVAILABLE -> {
                activity?.toast("Location settings are inadequate, and cannot be fixed here. Fix in Settings.")
            }
        }
    }

    /**
     * Only the place ID field is asked for; the coordinates come from a second request in
     * getPlaceById, starting at the first likelihood.
     */
    @SuppressLint("MissingPermission")
    fun getCurrentPlaceId() {
        val placeFields = listOf(Place.Field.ID)
        placesClient.findCurrentPlace(FindCurrentPlaceRequest.builder(placeFields).build())
                .addOnSuccessListener{ response: FindCurrentPlaceResponse? ->

                    getPlaceById(response, 0)
                    retryCounter = 15
                }.addOnFailureListener { exception: Exception ->
                    val apiException = exception as ApiException
                    // Status code 8 is retried at most 15 times, one second apart, with the
                    // counter decremented per scheduled retry; when it reaches 0 the loading view
                    // is hidden, the counter is reset to 15, the pending submit is dropped and the
                    // error is shown. Any other status hides loading, drops the pending submit and
                    // shows the error.
                    if(apiException.statusCode == 8) {
                        if(retryCounter > 0) {
                            // The isAdded check stops a delayed retry from running after the
                            // fragment has been detached.
                            Handler().postDelayed({
                                if (isAdded) getCurrentPlaceId()
                            }, 1000)
                            retryCounter--
                            Log.d("retrycount", ": "+retryCounter)
                        }
                        else{
                            hideLoading()
                            mCreateProspectRequestStatus = false
                            retryCounter = 15
                            showAlertMessage(apiException.message ?: getString(R.string.something_went_wrong))
                        }
                    }
                    else{
                        hideLoading()
                        mCreateProspectRequestStatus = false
                        showAlertMessage(apiException.message ?: getString(R.string.something_went_wrong))
                    }
                }
    }

    @SuppressLint("SetTextI18n")
    private fun getPlaceById(findCurrentPlaceResponse: FindCurrentPlaceResponse?, currentPlacePosition: Int) {
        // Position 0 is the first entry of the likelihood list. If the list is shorter than the
        // position, or the place or its id is null, nothing happens and the loading view stays
        // shown.
        val place = findCurrentPlaceResponse?.placeLikelihoods?.getOrNull(currentPlacePosition)?.place
        // Coordinates are fetched by place id; on status 9013 the next likelihood is tried. With
        // three likelihoods, failures at 0 and 1 lead to position 2; a failure there gives
        // lastIndex 2, which is less than 3, so an alert is shown.
        place?.id?.let { placeId ->
            val field = listOf(Place.Field.LAT_LNG)
            val placeRequest = FetchPlaceRequest.builder(placeId, field).build()
            placesClient.fetchPlace(placeRequest)
                    .addOnSuccessListener { response ->
                        this.placeFromIntent = response?.place
                        if (mCreateProspectRequestStatus) {
                            convertToOpportunity()
                        } else {
                            hideLoading()
                        }
                    }
                    .addOnFailureListener { exception ->
                        if ((exception as ApiException).statusCode == 9013) {
                            // The response is non-null here because the place being fetched came
                            // from it.
                            val lastIndex = findCurrentPlaceResponse!!.placeLikelihoods.size - 1
                            if (lastIndex >= currentPlacePosition + 1) {
                                getPlaceById(findCurrentPlaceResponse, currentPlacePosition + 1)
                            }
                            else{
                                hideLoading()
                                mCreateProspectRequestStatus = false
                                showAlertMessage(exception.message ?: getString(R.string.something_went_wrong))
                            }
                        }
                        else{
                            hideLoading()
                            mCreateProspectRequestStatus = false
                            showAlertMessage(exception.message ?: getString(R.string.something_went_wrong))
                        }
                    }
        }
    }

    /**
     * Only shows a toast; mCreateProspectRequestStatus keeps its value, so a later successful
     * lookup from onActionPerformed would still submit.
     */
    @OnPermissionDenied(ACCESS_FINE_LOCATION)
    fun onLocationDenied() {
        activity?.toast(getString(R.string.permission_location_denied))
    }

    @OnShowRationale(ACCESS_FINE_LOCATION)
    fun showRationaleForLocation(request: PermissionRequest) {
        showRationaleDialog(R.string.permission_location_rationale, request)
    }

    @OnNeverAskAgain(ACCESS_FINE_LOCATION)
    fun onLocationNeverAskAgain() {
        activity?.toast(getString(R.string.permission_location_never_ask_again))
    }

    private fun showRationaleDialog(@StringRes messageResId: Int, request: PermissionRequest) {
        // Not cancelable, so the user must pick: Allow continues to the system prompt, Deny
        // cancels the request and leads to onLocationDenied.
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
        // Code 100 matches the resolution launched in resolveLocationProviderAccessRequestFailure;
        // after RESULT_OK the place request starts one second later.
        if (requestCode == 100) {
            when (resultCode) {
                Activity.RESULT_OK -> {
                    Handler().postDelayed(
                            {
                                startCurrentPlaceRequest()
                            },
                            1000
                    )
                }
                Activity.RESULT_CANCELED -> {
                    activity?.toast(getString(R.string.error_turn_on_location_service))
                }
            }
        }
    }

    companion object {

        @JvmStatic
        fun newInstance(bundle: Bundle) = DMAConvertToOpportunityFragment().apply {
            arguments = bundle
        }
    }

}
