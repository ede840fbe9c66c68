/*
 * Reads the action, products and customer id from the arguments in onCreate. onViewCreated then
 * wires the photo list, observers, listeners and the location-settings request, and loads the
 * customer when viewing. Submit runs validateInputs and takes one of three paths: re-upload the
 * photos when mOrderId is already set, create the customer when a place is known, or otherwise set
 * mCreateProspectRequestStatus and fetch the current place under the location permission. The
 * place lookup checks device settings, finds the most likely place and fetches its coordinates;
 * with the flag set that leads to convertToCustomer. Creation yields the order id, and the upload
 * against it ends the screen with RESULT_OK.
 */
package com.lorriro.tez.screen.ui.dma.addcustomer

import android.Manifest.permission.ACCESS_FINE_LOCATION
import android.annotation.SuppressLint
import android.app.Activity
import android.app.DatePickerDialog
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.os.Handler
import android.text.TextUtils
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.annotation.StringRes
import androidx.appcompat.app.AlertDialog
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProviders
import com.github.dhaval2404.imagepicker.ImagePicker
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
import com.google.android.libraries.places.api.net.FindCurrentPlaceRequest
import com.google.android.libraries.places.api.net.PlacesClient
import com.google.android.material.textfield.TextInputLayout
import com.lorriro.tez.R
import com.lorriro.tez.adapter.ImageBucketAdapter
import com.lorriro.tez.model.ImageBucket
import com.lorriro.tez.model.ProductListItem
import com.lorriro.tez.model.dma.OpportunityToCustomer
import com.lorriro.tez.screen.base.TezFragment
import com.lorriro.tez.util.PrefHelper
import com.lorriro.tez.util.Util
import com.lorriro.tez.util.afterTextChanged
import com.lorriro.tez.util.nullOrValue
import com.lorriro.tez.util.toast
import java.io.File
import java.util.Calendar
import kotlinx.android.synthetic.main.dma_add_customer_fragment.*
import permissions.dispatcher.NeedsPermission
import permissions.dispatcher.OnNeverAskAgain
import permissions.dispatcher.OnPermissionDenied
import permissions.dispatcher.OnShowRationale
import permissions.dispatcher.PermissionRequest
import permissions.dispatcher.RuntimePermissions

/**
 * Closes the sale of an opportunity: the invoice number and date, the site, the commission and
 * the invoice photos, geo-tagged. The customer is created first; its order id then takes the
 * photos. With "action_view" it shows a customer's invoice details only.
 */
@RuntimePermissions
class DMAConvertToCustomerFragment : TezFragment(), View.OnClickListener {

    private lateinit var viewModel: DMAConvertToCustomerViewModel

    /**
     * Filled in onCreate through toString, so it is never null. Only "action_view" changes what
     * the screen shows, and the value is also passed on to createCustomer.
     */
    private var mActiveAction: String? = null
    /**
     * The products handed in by the caller; they go unchanged into the created customer's product
     * list.
     */
    private var selectedProduct: List<ProductListItem> = arrayListOf()
    /**
     * The adapter holds this same list, so adding a photo and calling notifyDataSetChanged shows
     * it. Each entry holds a file Uri.
     */
    private val imageBucketList = ArrayList<ImageBucket>()
    private lateinit var imageBucketAdapter: ImageBucketAdapter

    /**
     * Set once the customer is created, so a failed photo upload is retried without creating the
     * customer again.
     */
    private var mOrderId: String? = null

    /**
     * Created in startCurrentPlaceRequest, which always runs before getCurrentPlaceId uses it.
     */
    private lateinit var placesClient: PlacesClient
    /**
     * Both stay null if LocationRequest.create returns null; the safe calls in fetchCurrentPlace
     * then make the lookup do nothing.
     */
    private var mLocationSettingsRequest: LocationSettingsRequest? = null
    private var mSettingsClient: SettingsClient? = null
    /**
     * The fetched place; once it is set, later submits send its coordinates without a new lookup.
     */
    private var placeFromIntent: Place? = null

    /**
     * True while a submit is waiting for the location lookup to finish.
     */
    var mCreateProspectRequestStatus = false

    /**
     * Retry budget for status-8 failures of the current-place lookup.
     */
    var retryCounter = 15

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View =
        inflater.inflate(R.layout.dma_add_customer_fragment, container, false)

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        mActiveAction = getExtraData("action").toString()
        // A missing or differently typed extra gives an empty product list; the element type
        // itself is not checked.
        @Suppress("UNCHECKED_CAST")
        selectedProduct = getExtraData("intent_extra_data") as? List<ProductListItem> ?: arrayListOf()
        viewModel = ViewModelProviders.of(this).get(DMAConvertToCustomerViewModel::class.java)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        imageBucketAdapter = ImageBucketAdapter(requireContext(), imageBucketList)
        invoicePhotos.adapter = imageBucketAdapter
        registerObservables()
        registerListeners()
        // Built up front so a submit can check the location settings at once.
        buildLocationSettingsRequest()
        performTaskByAction()
    }

    private fun performTaskByAction() {
        // Any other action leaves an empty form for a new customer.
        if (mActiveAction == "action_view") {
            // A customer's invoice is shown read-only.
            actionSubmit.visibility = View.GONE
            actionAddPhoto.visibility = View.GONE
            fetchRemoteData()
        }
    }

    /**
     * Also serves as the look-up button's retry. The id is null when the extra is missing or not
     * an Int.
     */
    private fun fetchRemoteData() {
        startLookUp()
        viewModel.getCustomer(getExtraData("customer_id") as? Int)
    }

    private fun buildLocationSettingsRequest() {
        // Asks for high accuracy with 10-second updates, 5 seconds at the fastest. The request is
        // only used to check the device settings, not to receive updates.
        LocationRequest.create()?.apply {
            interval = 10000
            fastestInterval = 5000
            priority = LocationRequest.PRIORITY_HIGH_ACCURACY
        }?.let {
            mSettingsClient = LocationServices.getSettingsClient(activity!!)
            mLocationSettingsRequest = LocationSettingsRequest.Builder().addLocationRequest(it).build()
        }
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        // Hands the result to the PermissionsDispatcher helper, which runs fetchCurrentPlace on a
        // grant and the denied or never-ask handler otherwise.
        onRequestPermissionsResult(requestCode, grantResults)
    }

    private fun registerObservables() {
        with(viewModel) {
            // The customer exists now; its invoice photos go to the order it was given.
            createOpportunityResponse.observe(this@DMAConvertToCustomerFragment, Observer {
                mOrderId = it.orderId
                uploadInvoice()
            })
            // The photos are stored: the caller gets RESULT_OK and this screen closes.
            invoiceResponse.observe(this@DMAConvertToCustomerFragment, Observer {
                hideLoading()
                activity?.toast(it.message)
                activity?.setResult(Activity.RESULT_OK)
                activity?.finish()
            })
            // The form stays filled, so Submit can be pressed again once the message is read.
            createOpportunityError.observe(this@DMAConvertToCustomerFragment, Observer {
                hideLoading()
                showAlertMessage(it.message)
            })
            opportunityDetailResponse.observe(this@DMAConvertToCustomerFragment, Observer {
                lookUpCompleted()
                populateData(it)
            })
            // The lookup area shows the error; the look-up button then fetches again.
            opportunityDetailsError.observe(this@DMAConvertToCustomerFragment, Observer {
                showLookUpMessage(it.message, true)
            })
        }
    }

    private fun populateData(customer: OpportunityToCustomer) {
        invoiceNumber.setText(customer.invoiceNo)
        invoiceDate.setText(customer.invoiceDate)
        site.setText(customer.Site)
        commissionAmount.setText(customer.commissionAmount)
    }

    private fun registerListeners() {
        actionSubmit.setOnClickListener(this)
        actionAddPhoto.setOnClickListener(this)
        lookUpButton.setOnClickListener(this)
        invoiceDate.setOnClickListener(this)
        // Commission is optional, so it has no watcher and no check.
        invoiceNumber.afterTextChanged { instantInputValidation(it, invoiceNumberWrapper) }
        invoiceDate.afterTextChanged { instantInputValidation(it, invoiceDateWrapper) }
        site.afterTextChanged { instantInputValidation(it, siteWrapper) }
    }

    /**
     * Typing in a field clears that field's error. Emptying it re-runs every check, which marks
     * the first empty field in form order, not necessarily this one.
     */
    private fun instantInputValidation(inputField: String, textInputLayout: TextInputLayout) {
        if (!TextUtils.isEmpty(inputField)) {
            clearInputError(textInputLayout)
        } else {
            validateInputs()
        }
    }

    override fun onClick(view: View?) {
        when (view!!.id) {
            R.id.lookUpButton -> fetchRemoteData()

            R.id.invoiceDate -> showInvoiceDatePicker()

            // The picked image comes back in onActivityResult under ImagePicker.REQUEST_CODE.
            R.id.actionAddPhoto -> ImagePicker.with(this).start()

            R.id.actionSubmit -> if (validateInputs()) {
                when {
                    // The customer already exists from an earlier submit; only the photos are sent
                    // again.
                    mOrderId != null -> {
                        showLoading()
                        uploadInvoice()
                    }
                    // A place fetched earlier is reused.
                    placeFromIntent != null -> convertToCustomer()
                    else -> {
                        // The flag makes the fetched place go straight on to convertToCustomer.
                        mCreateProspectRequestStatus = true
                        fetchCurrentPlaceWithPermissionCheck()
                    }
                }
            }
        }
    }

    /**
     * Checks stop at the first failing field; at least one invoice photo is needed.
     */
    private fun validateInputs(): Boolean = when {
        TextUtils.isEmpty(invoiceNumber.text) -> {
            showInputError(invoiceNumberWrapper, R.string.error_required)
            false
        }
        TextUtils.isEmpty(invoiceDate.text) -> {
            showInputError(invoiceDateWrapper, R.string.error_required)
            false
        }
        TextUtils.isEmpty(site.text) -> {
            showInputError(siteWrapper, R.string.error_required)
            false
        }
        // Checked last, so the photo warning only shows once the three text fields are filled.
        imageBucketList.isEmpty() -> {
            activity?.toast(getString(R.string.dma_warning_add_invoice_photo))
            false
        }
        else -> true
    }

    private fun showInvoiceDatePicker() {
        val calendar = Calendar.getInstance()
        hideKeyboard(activity!!)
        // The listener's month is zero-based, hence m + 1, and the padding gives yyyy-MM-dd text:
        // month index 0 and day 5 become "-01-05".
        val datePickerDialog = DatePickerDialog(
            context!!,
            { _, y, m, d -> invoiceDate.setText(String.format("%04d-%02d-%02d", y, m + 1, d)) },
            calendar.get(Calendar.YEAR),
            calendar.get(Calendar.MONTH),
            calendar.get(Calendar.DATE)
        )
        // An invoice is dated today or earlier.
        datePickerDialog.datePicker.maxDate = calendar.timeInMillis
        datePickerDialog.show()
    }

    /**
     * Clearing the flag first keeps a later place fetch from submitting again.
     */
    private fun convertToCustomer() {
        showLoading()
        mCreateProspectRequestStatus = false
        // Latitude and longitude come from the fetched place and are null without one.
        val opportunityToCustomer = OpportunityToCustomer(
            userId = PrefHelper.getUser(context!!)?.id,
            invoiceNo = invoiceNumber.nullOrValue(),
            latitude = placeFromIntent?.latLng?.latitude,
            Site = site.nullOrValue(),
            commissionAmount = commissionAmount.nullOrValue(),
            productList = selectedProduct,
            invoiceDate = invoiceDate.nullOrValue(),
            longitude = placeFromIntent?.latLng?.longitude
        )
        // The customer id is passed as text, which is "null" when the extra is missing.
        viewModel.createCustomer(mActiveAction, getExtraData("customer_id").toString(), opportunityToCustomer)
    }

    private fun uploadInvoice() {
        // Each Uri was made by Uri.fromFile, so its path is the picked file's path.
        viewModel.uploadCustomerDMAInvoiceCopy(mOrderId, imageBucketList.map { File(it.imageName.path!!) })
    }

    override fun onDestroy() {
        super.onDestroy()
        viewModel.onDestroy(this)
    }

    @NeedsPermission(ACCESS_FINE_LOCATION)
    fun fetchCurrentPlace() {
        // The place lookup starts only if the device settings meet the request. Otherwise the
        // waiting submit is dropped and the failure is handled.
        mSettingsClient?.checkLocationSettings(mLocationSettingsRequest)
            ?.addOnSuccessListener { startCurrentPlaceRequest() }
            ?.addOnFailureListener { exception ->
                mCreateProspectRequestStatus = false
                resolveLocationProviderAccessRequestFailure(exception)
            }
    }

    private fun startCurrentPlaceRequest() {
        showLoading()
        if (!Places.isInitialized()) {
            // Places is set up once per process with the API key; a new client is made on every
            // lookup.
            Places.initialize(context!!, getString(R.string.google_service_api_key))
        }
        placesClient = Places.createClient(context!!)
        getCurrentPlaceId()
    }

    private fun resolveLocationProviderAccessRequestFailure(exception: Exception?) {
        when ((exception as ApiException).statusCode) {
            // The resolution shows the system dialog to switch location on.
            LocationSettingsStatusCodes.RESOLUTION_REQUIRED -> try {
                // Request code 100 resumes the place request in onActivityResult.
                startIntentSenderForResult((exception as ResolvableApiException).resolution.intentSender,
                    100, null, 0, 0, 0, null)
            } catch (e: java.lang.Exception) {
                activity?.toast(getString(R.string.something_went_wrong))
            }
            // This status gets a toast; any other status code is ignored.
            LocationSettingsStatusCodes.SETTINGS_CHANGE_UNAVAILABLE ->
                activity?.toast("Location settings are inadequate, and cannot be fixed here. Fix in Settings.")
        }
    }

    /**
     * The permission was granted through PermissionsDispatcher before fetchCurrentPlace ran, hence
     * the lint suppression.
     */
    @SuppressLint("MissingPermission")
    fun getCurrentPlaceId() {
        // Asks for place ids only; the most likely place's coordinates are fetched in a second
        // request.
        placesClient.findCurrentPlace(FindCurrentPlaceRequest.builder(listOf(Place.Field.ID)).build())
            .addOnSuccessListener { response ->
                retryCounter = 15
                // With no likely place, the submit is dropped and the spinner hidden, with no
                // message.
                val placeId = response?.placeLikelihoods?.firstOrNull()?.place?.id ?: run {
                    mCreateProspectRequestStatus = false
                    hideLoading()
                    return@addOnSuccessListener
                }
                placesClient.fetchPlace(FetchPlaceRequest.builder(placeId, listOf(Place.Field.LAT_LNG)).build())
                    .addOnSuccessListener {
                        placeFromIntent = it?.place
                        // Only a submit waiting for the place goes on to create the customer.
                        if (mCreateProspectRequestStatus) convertToCustomer() else hideLoading()
                    }
                    .addOnFailureListener { exception -> placeFailed(exception) }
            }.addOnFailureListener { exception ->
                // Status 8 is retried, one second apart, while the budget lasts.
                if ((exception as? ApiException)?.statusCode == 8 && retryCounter > 0) {
                    // Starting from 15, up to 15 retries follow the first try, about 15 seconds in
                    // all. isAdded stops the retries once the fragment is detached.
                    retryCounter--
                    Handler().postDelayed({ if (isAdded) getCurrentPlaceId() }, 1000)
                } else {
                    // Reset so the next submit gets a full budget.
                    retryCounter = 15
                    placeFailed(exception)
                }
            }
    }

    /**
     * Any place failure ends the waiting submit and shows the reason.
     */
    private fun placeFailed(exception: Exception) {
        mCreateProspectRequestStatus = false
        hideLoading()
        showAlertMessage(exception.message ?: getString(R.string.something_went_wrong))
    }

    @OnPermissionDenied(ACCESS_FINE_LOCATION)
    fun onLocationDenied() {
        activity?.toast(getString(R.string.permission_location_denied))
    }

    @OnShowRationale(ACCESS_FINE_LOCATION)
    fun showRationaleForLocation(request: PermissionRequest) {
        // Allow proceeds to the system prompt; Deny cancels, which the dispatcher reports to
        // onLocationDenied.
        showRationaleDialog(R.string.permission_location_rationale, request)
    }

    @OnNeverAskAgain(ACCESS_FINE_LOCATION)
    fun onLocationNeverAskAgain() {
        activity?.toast(getString(R.string.permission_location_never_ask_again))
    }

    private fun showRationaleDialog(@StringRes messageResId: Int, request: PermissionRequest) {
        // Not cancelable, so the user has to pick one of the two buttons.
        AlertDialog.Builder(context!!)
            .setPositiveButton(R.string.action_allow) { _, _ -> request.proceed() }
            .setNegativeButton(R.string.action_deny) { _, _ -> request.cancel() }
            .setCancelable(false)
            .setMessage(messageResId)
            .show()
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        when {
            // Location was switched on; the place request starts after a second without checking
            // the settings again.
            requestCode == 100 && resultCode == Activity.RESULT_OK ->
                Handler().postDelayed({ startCurrentPlaceRequest() }, 1000)
            // The user kept location off; the waiting flag was already cleared when the settings
            // check failed.
            requestCode == 100 && resultCode == Activity.RESULT_CANCELED ->
                activity?.toast(getString(R.string.error_turn_on_location_service))
            requestCode == ImagePicker.REQUEST_CODE && resultCode == Activity.RESULT_OK -> {
                // Nothing is added when the picker returns no file.
                val file = ImagePicker.getFile(data) ?: return
                // Photos over 3 MB are refused, as on the other upload screens.
                if (Util.getFileSizeInMB(file) > 3) {
                    showAlertMessage(getString(R.string.error_file_size))
                } else {
                    // Added to the shared list, which the upload turns back into files.
                    imageBucketList.add(ImageBucket(Uri.fromFile(file)))
                    imageBucketAdapter.notifyDataSetChanged()
                }
            }
            // Picker errors are reported whatever the request code.
            resultCode == ImagePicker.RESULT_ERROR -> showAlertMessage(ImagePicker.getError(data))
        }
    }

    companion object {

        @JvmStatic
        fun newInstance(bundle: Bundle) = DMAConvertToCustomerFragment().apply {
            // The bundle supplies the action, product and customer id extras read in onCreate and
            // later.
            arguments = bundle
        }
    }
}
