/*
 * Drives one ISD customer screen in three modes, chosen by mActiveAction. onViewCreated wires the
 * product adapter, the LiveData observers, the click handlers and the location settings check,
 * then loads the sales office and state data set. That data either ends the lookup (sale) or loads
 * the customer by id (view), which fills the form and loads its districts. Submit validates the
 * form, and if no place is known yet, it checks location settings, permission and the Places SDK
 * for the current place's coordinates before createCustomer sends the body. The response either
 * closes the screen (update) or uploads the bill to the new order, then asks about installation.
 */
package com.lorriro.tez.screen.ui.isd.addcustomer

import android.Manifest.permission.ACCESS_FINE_LOCATION
import android.annotation.SuppressLint
import android.app.Activity
import android.app.DatePickerDialog
import android.content.Intent
import android.graphics.BitmapFactory
import android.os.Bundle
import android.os.Handler
import android.os.Parcelable
import android.text.TextUtils
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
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
import com.google.gson.Gson
import com.google.gson.JsonObject
import com.lorriro.tez.R
import com.lorriro.tez.adapter.ProductDataCollectAdapter
import com.lorriro.tez.model.Districts
import com.lorriro.tez.model.ProductListItem
import com.lorriro.tez.model.SalesOffice
import com.lorriro.tez.model.States
import com.lorriro.tez.model.isd.ISDCustomer
import com.lorriro.tez.screen.activity.general.NewOrderActivity
import com.lorriro.tez.screen.activity.isd.ISDAddCustomerActivity
import com.lorriro.tez.screen.base.TezFragment
import com.lorriro.tez.util.PrefHelper
import com.lorriro.tez.util.Util
import com.lorriro.tez.util.isValidEmail
import com.lorriro.tez.util.nullOrValue
import com.lorriro.tez.util.toast
import java.io.File
import java.util.Calendar
import kotlinx.android.synthetic.main.isd_add_customer_fragment.*
import permissions.dispatcher.NeedsPermission
import permissions.dispatcher.OnNeverAskAgain
import permissions.dispatcher.OnPermissionDenied
import permissions.dispatcher.OnShowRationale
import permissions.dispatcher.PermissionRequest
import permissions.dispatcher.RuntimePermissions

/**
 * An ISD customer. "action_edit" registers a walk-in sale: the customer, the invoice (number,
 * date, serial number), the products sold and the bill photo, geo-tagged. "action_view"
 * ("intent_extra_key_1" = business id) shows a customer for update, and from there a new order
 * ("action_new_order": another invoice for the same customer) or the previous invoices. After a
 * sale the bill is uploaded to the order, and the user is asked whether installation is needed
 * ([InstallationFormActionCallback]).
 */
@RuntimePermissions
class ISDAddCustomerFragment : TezFragment(), View.OnClickListener {

    /**
     * Scoped to this fragment through ViewModelProviders.of(this). onDestroy hands the fragment
     * back to it so its observers are removed.
     */
    private lateinit var viewModel: ISDAddCustomerViewModel
    private lateinit var productAdapter: ProductDataCollectAdapter

    /**
     * One of "action_edit", "action_view" or, after actionNewOrder, "action_new_order". Validation
     * and createCustomer treat every value except "action_view" as a sale.
     */
    private var mActiveAction: String? = null
    private var mCustomer: ISDCustomer? = null
    /**
     * These lists back the pickers; the index chosen in pick reads straight from the same list.
     */
    private var mSalesOffices: List<SalesOffice> = emptyList()
    private var mStates: List<States> = emptyList()
    private var mDistricts: List<Districts> = emptyList()
    /**
     * The ids sent in the body. A null id means nothing was chosen, which validateInputs reports
     * as required.
     */
    private var mSelectedSalesOffice: Int? = null
    private var mSelectedDistrict: Int? = null
    private var mSelectedState: Int? = null
    /**
     * Passed to ProductDataCollectAdapter at view creation. The same list is checked in
     * validateInputs, serialized into the body and copied into the installation bundle.
     */
    private val mProducts = ArrayList<ProductListItem>()
    private var mBill: File? = null
    /**
     * Set from the create response, then used for the bill upload and the installation bundle.
     */
    private var mOrderId: String? = null
    /**
     * Taken from the loaded customer and sent back as business_id, so an update or a new order
     * stays with that customer.
     */
    private var mBusinessId: String? = null

    private lateinit var placesClient: PlacesClient
    private var mLocationSettingsRequest: LocationSettingsRequest? = null
    private var mSettingsClient: SettingsClient? = null
    /**
     * Fetched with only the LAT_LNG field. Once set, later submits reuse it without another
     * lookup.
     */
    private var placeFromIntent: Place? = null

    /**
     * True while a submit waits for the current place before the customer is sent.
     */
    var mCreateProspectRequestStatus = false

    /**
     * Retry budget for status-8 failures of the current-place lookup.
     */
    var retryCounter = 15

    /**
     * True while the installation question is open, so it is asked once per sale.
     */
    var isInstallationShowing = false

    /**
     * The sale as the installation request reads it.
     */
    val extraInstallationDetail: Bundle
        get() = Bundle().apply {
            // Built when read, so it carries the form's current text. The name goes under both
            // "intent_extra_key_1" and "name".
            putString("intent_extra_key_1", fullName.text.toString())
            putString("business_id", mBusinessId)
            putString("order_id", mOrderId)
            // The products are copied into a new ArrayList<Parcelable>, so later changes to
            // mProducts do not reach this bundle.
            putParcelableArrayList("intent_extra_data", ArrayList<Parcelable>(mProducts))
            putString("city", city.text.toString())
            putString("sales_district", salesDistrict.text.toString())
            putString("state", stateProvince.text.toString())
            putString("name", fullName.text.toString())
            putString("dop", invoiceDate.text.toString())
        }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View =
        inflater.inflate(R.layout.isd_add_customer_fragment, container, false)

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        mActiveAction = getExtraData("action").toString()
        viewModel = ViewModelProviders.of(this).get(ISDAddCustomerViewModel::class.java)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // The adapter and observers are set up before fetchRemoteData, so the first responses find
        // their observers. The settings request is built before any submit needs mSettingsClient.
        productAdapter = ProductDataCollectAdapter(requireContext(), mProducts)
        productList.adapter = productAdapter
        registerObservables()
        listOf(actionSubmit, lookUpButton, salesOffice, salesDistrict, stateProvince, dob, invoiceDate, actionAddProduct,
            billPhoto, actionNewOrder, actionInvoices).forEach { it.setOnClickListener(this) }
        buildLocationSettingsRequest()
        controlUIComponents()
        fetchRemoteData()
    }

    /**
     * A customer on view shows its update and the ways to a new order or its invoices; a sale
     * shows the invoice part instead.
     */
    private fun controlUIComponents() {
        val viewing = mActiveAction == "action_view"
        saleLayout.visibility = if (viewing) View.GONE else View.VISIBLE
        viewActions.visibility = if (viewing) View.VISIBLE else View.GONE
        actionSubmit.setText(if (viewing) R.string.action_update else R.string.action_submit)
    }

    private fun fetchRemoteData() {
        // Also bound to lookUpButton, so a failed load can be run again.
        startLookUp()
        viewModel.fetchCustomerDataSet()
    }

    private fun registerObservables() {
        viewModel.prospectDataSetResponse.observe(this, Observer {
            mSalesOffices = it.salesOffice.orEmpty()
            mStates = it.state.orEmpty()
            // A sale only needs the lists, so the lookup ends here. Otherwise "intent_extra_key_1"
            // carries the business id as an Int, and that customer is loaded.
            if (mActiveAction == "action_edit") lookUpCompleted() else viewModel.getCustomer(getExtraData("intent_extra_key_1") as Int)
        })
        viewModel.prospectDataSetError.observe(this, Observer { showLookUpMessage(it.message, true) })
        viewModel.prospectDetailsResponse.observe(this, Observer {
            lookUpCompleted()
            populateData(it)
        })
        viewModel.salesDistrictResponse.observe(this, Observer { mDistricts = it })
        viewModel.prospectResponse.observe(this, Observer {
            // An update in view mode ends the screen with RESULT_OK. Sales ("action_edit" or
            // "action_new_order") go on to the bill upload.
            if (mActiveAction == "action_view") {
                hideLoading()
                activity?.toast(it.message)
                activity?.setResult(Activity.RESULT_OK)
                activity?.finish()
            } else {
                // The sale has its order now; the bill goes to that order.
                mOrderId = it.orderId
                // If the response has no business id, the earlier one is kept.
                mBusinessId = it.businessId ?: mBusinessId
                viewModel.uploadInvoice(mOrderId, mBill)
            }
        })
        viewModel.createProspectError.observe(this, Observer {
            hideLoading()
            showAlertMessage(it.message)
        })
        viewModel.invoiceUpdateResponse.observe(this, Observer {
            // RESULT_OK is set but the activity stays open for the installation question. It
            // finishes on request code 102.
            hideLoading()
            activity?.toast(it.message)
            activity?.setResult(Activity.RESULT_OK)
            askInstallation()
        })
        viewModel.invoiceUpdateError.observe(this, Observer {
            hideLoading()
            showAlertMessage(it.message)
        })
    }

    private fun askInstallation() {
        // The flag is never reset here, so each screen instance asks only once.
        if (isInstallationShowing) return
        isInstallationShowing = true
        showAlertMessageConfirm(getString(R.string.message_installation_required), getString(R.string.common_yes),
            getString(R.string.common_no), InstallationFormActionCallback(this))
    }

    private fun populateData(customer: ISDCustomer) {
        mCustomer = customer
        // The business id is stored as text because the body and bundles send it as a string.
        mBusinessId = customer.businessId?.toString()
        fullName.setText(customer.businessName)
        mobile.setText(customer.phone)
        email.setText(customer.email)
        dob.setText(customer.dob)
        city.setText(customer.city)
        salesOffice.setText(customer.office)
        salesDistrict.setText(customer.salesDistrict)
        stateProvince.setText(customer.state)
        // Labels and ids are set separately: the text fields only display, and the ids are what
        // validation checks and the body sends.
        mSelectedSalesOffice = customer.salesOffice
        mSelectedDistrict = customer.districtId
        mSelectedState = customer.stateId
        // Loading districts for the customer's office fills mDistricts, so the district picker
        // works without choosing the office again. A customer without an office leaves it empty.
        customer.salesOffice?.let { viewModel.getDistrict(it) }
    }

    override fun onClick(view: View) {
        when (view.id) {
            R.id.lookUpButton -> fetchRemoteData()
            // The birth date picker opens 30 years before today, and the invoice date picker opens
            // at today; both stop at today.
            R.id.dob -> showDatePicker(dob, 30)
            R.id.invoiceDate -> showDatePicker(invoiceDate, 0)
            R.id.billPhoto -> ImagePicker.with(this).start()
            // The picked products come back under request code 100 and are appended through the
            // adapter.
            R.id.actionAddProduct -> NewOrderActivity.startActivityForResult(this, requireActivity(), Bundle().apply {
                putString("action_source", "ACTION_PICK_PRODUCTS")
                putString("intent_extra_key_1", fullName.text.toString())
            })
            R.id.actionNewOrder -> {
                // The same customer buys again: a fresh invoice with its own products and bill.
                mActiveAction = "action_new_order"
                saleLayout.visibility = View.VISIBLE
                viewActions.visibility = View.GONE
                actionSubmit.setText(R.string.action_submit)
            }
            // Opens the same activity in invoices mode for this business id, with an empty product
            // list.
            R.id.actionInvoices -> ISDAddCustomerActivity.startActivityForResult(this, requireActivity(), Bundle().apply {
                putString("action", "action_invoices")
                putString("business_id", mBusinessId)
                putString("intent_extra_key_1", fullName.text.toString())
                putParcelableArrayList("intent_extra_data", arrayListOf<Parcelable>())
            })
            R.id.salesOffice -> pick(mSalesOffices.map { it.office }) {
                salesOffice.setText(mSalesOffices[it].office)
                mSelectedSalesOffice = mSalesOffices[it].salesOfficeId
                // A new office has other districts, so the district is chosen again.
                salesDistrict.text = null
                mSelectedDistrict = null
                mDistricts = emptyList()
                // The districts for the new office arrive through salesDistrictResponse into
                // mDistricts.
                viewModel.getDistrict(mSelectedSalesOffice!!)
            }
            // An empty list means no office is chosen yet or its districts have not arrived.
            R.id.salesDistrict -> if (mDistricts.isEmpty()) activity?.toast(getString(R.string.warning_select_sales_office))
                else pick(mDistricts.map { it.district }) {
                    salesDistrict.setText(mDistricts[it].district)
                    mSelectedDistrict = mDistricts[it].districtId
                }
            R.id.stateProvince -> pick(mStates.map { it.stateName }) {
                stateProvince.setText(mStates[it].stateName)
                mSelectedState = mStates[it].stateId
            }
            R.id.actionSubmit -> if (validateInputs()) {
                // With a known place the body is sent at once. Otherwise the flag marks a waiting
                // submit, so the fetched place calls createCustomer.
                if (placeFromIntent != null) createCustomer() else {
                    mCreateProspectRequestStatus = true
                    fetchCurrentPlaceWithPermissionCheck()
                }
            }
        }
    }

    private fun pick(labels: List<String?>, onPicked: (Int) -> Unit) {
        // Null labels show as empty rows. The callback gets the row index, which matches the
        // source list.
        AlertDialog.Builder(requireContext()).setItems(labels.map { it.orEmpty() }.toTypedArray()) { _, i -> onPicked(i) }.show()
    }

    /**
     * The customer needs a name, a 10-digit mobile, office, district, state and city (a valid
     * email when given); a sale also needs the invoice number, date, serial number, at least one
     * product and the bill photo. Checks stop at the first failing field.
     */
    private fun validateInputs(): Boolean {
        // Each pair is a wrapper and either an error string id or null. The mobile must be exactly
        // 10 characters, so 9 or 11 digits fail. Email is checked only when something is typed.
        val checks = mutableListOf<Pair<TextInputLayout, Int?>>(
            fullNameWrapper to empty(fullName),
            mobileWrapper to (if (mobile.text?.length != 10) R.string.error_mobile else null),
            emailWrapper to (if (!TextUtils.isEmpty(email.text) && !email.isValidEmail()) R.string.error_email else null),
            salesOfficeWrapper to required(mSelectedSalesOffice),
            salesDistrictWrapper to required(mSelectedDistrict),
            stateProvinceWrapper to required(mSelectedState),
            cityWrapper to empty(city))
        // "action_new_order" and "action_edit" both add the invoice checks.
        if (mActiveAction != "action_view") {
            checks += listOf(invoiceNumberWrapper to empty(invoiceNumber), invoiceDateWrapper to empty(invoiceDate),
                serialNumberWrapper to empty(serialNumber))
        }
        // All wrappers are cleared before any error is shown, and only the first failing pair gets
        // one. With an empty name and a bad mobile, only the name wrapper shows an error.
        checks.forEach { clearInputError(it.first) }
        checks.firstOrNull { it.second != null }?.let {
            showInputError(it.first, it.second!!)
            return false
        }
        // Reached only when every text check passed. View mode needs nothing more; a sale needs
        // products first, then the bill.
        return when {
            mActiveAction == "action_view" -> true
            mProducts.isEmpty() -> {
                activity?.toast("Please select products")
                false
            }
            mBill == null -> {
                activity?.toast(getString(R.string.warning_add_bill_photo))
                false
            }
            else -> true
        }
    }

    /**
     * The text is trimmed, so spaces alone count as empty.
     */
    private fun empty(field: EditText) = if (TextUtils.isEmpty(field.text?.trim())) R.string.error_required else null

    private fun required(choice: Int?) = if (choice == null) R.string.error_required else null

    private fun showDatePicker(field: EditText, yearsBack: Int) {
        val calendar = Calendar.getInstance()
        // The picker opens yearsBack years before today on the same month and day. For example, 30
        // opens three decades back, and maxDate still stops it at today.
        val dialog = DatePickerDialog(requireContext(), { _, y, m, d -> field.setText(String.format("%04d-%02d-%02d", y, m + 1, d)) },
            calendar.get(Calendar.YEAR) - yearsBack, calendar.get(Calendar.MONTH), calendar.get(Calendar.DATE))
        dialog.datePicker.maxDate = calendar.timeInMillis
        dialog.show()
    }

    private fun createCustomer() {
        showLoading()
        // Cleared first so that a later place result does not send the customer a second time.
        mCreateProspectRequestStatus = false
        val body = JsonObject()
        body.addProperty("user_id", PrefHelper.getUser(requireContext())?.id)
        body.addProperty("business_id", mBusinessId)
        body.addProperty("business_name", fullName.text.toString().trim())
        body.addProperty("phone", mobile.nullOrValue())
        body.addProperty("email", email.nullOrValue())
        body.addProperty("dob", dob.nullOrValue())
        body.addProperty("city", city.text.toString().trim())
        body.addProperty("sales_office", mSelectedSalesOffice)
        body.addProperty("district_id", mSelectedDistrict)
        body.addProperty("state_id", mSelectedState)
        // Coordinates come from the fetched place.
        body.addProperty("latitude", placeFromIntent?.latLng?.latitude)
        body.addProperty("longitude", placeFromIntent?.latLng?.longitude)
        if (mActiveAction != "action_view") {
            body.addProperty("invoice_no", invoiceNumber.text.toString().trim())
            body.addProperty("invoice_date", invoiceDate.text.toString())
            body.addProperty("serial_no", serialNumber.text.toString().trim())
            // The product list is serialized by Gson, field by field, from the picked items.
            body.add("productList", Gson().toJsonTree(mProducts))
        }
        viewModel.createCustomer(mActiveAction, mBusinessId, body)
    }

    private fun buildLocationSettingsRequest() {
        // This request asks for a 10 s interval, a 5 s fastest interval and high accuracy. It is
        // used only to ask the settings client whether the device settings allow it; no updates
        // are requested.
        LocationRequest.create()?.apply {
            interval = 10000
            fastestInterval = 5000
            priority = LocationRequest.PRIORITY_HIGH_ACCURACY
        }?.let {
            mSettingsClient = LocationServices.getSettingsClient(requireActivity())
            mLocationSettingsRequest = LocationSettingsRequest.Builder().addLocationRequest(it).build()
        }
    }

    @NeedsPermission(ACCESS_FINE_LOCATION)
    fun fetchCurrentPlace() {
        // Runs once the location permission is granted. Passing settings leads to the place
        // lookup; failing settings go to the resolution handler.
        mSettingsClient?.checkLocationSettings(mLocationSettingsRequest)
            ?.addOnSuccessListener { startCurrentPlaceRequest() }
            ?.addOnFailureListener { resolveLocationProviderAccessRequestFailure(it) }
    }

    private fun startCurrentPlaceRequest() {
        showLoading()
        if (!Places.isInitialized()) {
            // The Places SDK is initialized once per process; a new client is created on every
            // lookup.
            Places.initialize(requireContext(), getString(R.string.google_service_api_key))
        }
        placesClient = Places.createClient(requireContext())
        getCurrentPlaceId()
    }

    private fun resolveLocationProviderAccessRequestFailure(exception: Exception) {
        // The waiting submit is dropped here. After the settings dialog, the place is fetched but
        // not sent, and the next submit uses the stored place.
        mCreateProspectRequestStatus = false
        when ((exception as ApiException).statusCode) {
            LocationSettingsStatusCodes.RESOLUTION_REQUIRED -> try {
                // Request code 101 resumes the place request in onActivityResult (100 is the
                // product pick).
                startIntentSenderForResult((exception as ResolvableApiException).resolution.intentSender, 101, null, 0, 0, 0, null)
            } catch (e: Exception) {
                activity?.toast(getString(R.string.something_went_wrong))
            }
            // Other status codes end silently, apart from the cleared flag.
            LocationSettingsStatusCodes.SETTINGS_CHANGE_UNAVAILABLE ->
                activity?.toast("Location settings are inadequate, and cannot be fixed here. Fix in Settings.")
        }
    }

    /**
     * Failures go to [CurrentPlaceFailureListener], which retries status 8; a place found sends
     * the customer when a submit is waiting for it.
     */
    @SuppressLint("MissingPermission")
    fun getCurrentPlaceId() {
        // The lookup runs in two steps: the first likelihood's place ID, then that place's
        // LAT_LNG.
        placesClient.findCurrentPlace(FindCurrentPlaceRequest.builder(listOf(Place.Field.ID)).build())
            .addOnSuccessListener { response ->
                retryCounter = 15
                // A success resets the retry budget. No likelihood cancels the waiting submit and
                // shows a toast.
                val placeId = response?.placeLikelihoods?.firstOrNull()?.place?.id ?: run {
                    mCreateProspectRequestStatus = false
                    hideLoading()
                    activity?.toast(getString(R.string.something_went_wrong))
                    return@addOnSuccessListener
                }
                placesClient.fetchPlace(FetchPlaceRequest.builder(placeId, listOf(Place.Field.LAT_LNG)).build())
                    .addOnSuccessListener {
                        placeFromIntent = it?.place
                        // When no submit is waiting, loading just ends and the place is kept for
                        // the next submit.
                        if (mCreateProspectRequestStatus) createCustomer() else hideLoading()
                    }
                    .addOnFailureListener(CurrentPlaceFailureListener(this))
            }.addOnFailureListener(CurrentPlaceFailureListener(this))
    }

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
        // The dialog cannot be cancelled, so it ends only through the allow or deny listener.
        AlertDialog.Builder(requireContext())
            .setPositiveButton(R.string.action_allow, RationaleProceedListener(request))
            .setNegativeButton(R.string.action_deny, RationaleCancelListener(request))
            .setCancelable(false)
            .setMessage(messageResId)
            .show()
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        // This two-argument overload is generated by PermissionsDispatcher and routes the answer
        // to fetchCurrentPlace or the denial methods.
        onRequestPermissionsResult(requestCode, grantResults)
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        when {
            // The products picked come back as a bundle holding the list.
            requestCode == 100 && resultCode == Activity.RESULT_OK ->
                data?.getBundleExtra("intent_extra_data")?.getParcelableArrayList<ProductListItem>("intent_extra_data")?.forEach { productAdapter.addItem(it) }
            // Once location is turned on through the settings dialog, the lookup starts after a 1
            // s delay. Declining shows a toast instead.
            requestCode == 101 && resultCode == Activity.RESULT_OK -> Handler().postDelayed({ startCurrentPlaceRequest() }, 1000)
            requestCode == 101 -> activity?.toast(getString(R.string.error_turn_on_location_service))
            // Back from the installation request: the sale is closed.
            requestCode == 102 -> activity?.finish()
            // A null file keeps the previous bill, and a refused size keeps the previous one as
            // well.
            requestCode == ImagePicker.REQUEST_CODE && resultCode == Activity.RESULT_OK -> {
                val file = ImagePicker.getFile(data) ?: return
                // Photos over 3 MB are refused, as on the other upload screens.
                if (Util.getFileSizeInMB(file) > 3) {
                    showAlertMessage(getString(R.string.error_file_size))
                } else {
                    mBill = file
                    billPhoto.setImageBitmap(BitmapFactory.decodeFile(file.path))
                }
            }
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        // Removes the LiveData observers registered with this fragment as owner.
        viewModel.onDestroy(this)
    }

    companion object {
        @JvmStatic
        fun newInstance(bundle: Bundle) = ISDAddCustomerFragment().apply { arguments = bundle }
    }
}
