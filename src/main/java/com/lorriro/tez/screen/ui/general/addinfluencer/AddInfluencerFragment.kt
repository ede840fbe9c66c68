/*
 * onViewCreated wires listeners and observers, loads the data set and builds the location-settings
 * request. The data set's triple holds the influencer types, the states and the sales offices that
 * the pickers read, and for an update its arrival triggers the influencer load. Picked names fill
 * the fields, while their ids go into the m-prefixed fields that createInfluencer sends; a dealer
 * code lookup fills the place fields that are still empty. Submit validates, then sends at once
 * when a place is known, or otherwise sets mCreateRequestStatus and fetches the current place. The
 * toolbar's fetch runs without that flag and only fills city and PIN from the place.
 */
package com.lorriro.tez.screen.ui.general.addinfluencer

import android.Manifest
import android.app.Activity
import android.os.Bundle
import android.text.TextUtils
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.appcompat.app.AlertDialog
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProviders
import com.google.android.gms.location.LocationRequest
import com.google.android.gms.location.LocationServices
import com.google.android.gms.location.LocationSettingsRequest
import com.google.android.libraries.places.api.Places
import com.google.android.libraries.places.api.model.Place
import com.google.android.libraries.places.api.net.FetchPlaceRequest
import com.google.android.libraries.places.api.net.FindCurrentPlaceRequest
import com.google.android.libraries.places.api.net.PlacesClient
import com.google.android.material.textfield.TextInputLayout
import com.google.gson.JsonObject
import com.lorriro.tez.R
import com.lorriro.tez.helpers.ActionCallback
import com.lorriro.tez.model.InfluencerCustomerItem
import com.lorriro.tez.screen.base.TezFragment
import com.lorriro.tez.util.PrefHelper
import com.lorriro.tez.util.afterTextChanged
import com.lorriro.tez.util.toast
import com.lorriro.tez.widget.TezTextInputEditText
import kotlinx.android.synthetic.main.add_influencer_fragment.*
import permissions.dispatcher.NeedsPermission
import permissions.dispatcher.OnNeverAskAgain
import permissions.dispatcher.OnPermissionDenied
import permissions.dispatcher.OnShowRationale
import permissions.dispatcher.PermissionRequest
import permissions.dispatcher.RuntimePermissions

/**
 * Adds ("action_edit") or updates ("action_update", influencer id in "intent_extra_key_1") an
 * influencer and the dealer it is linked to. The save is geo-tagged: without a fetched place,
 * Submit fetches the current place first.
 */
@RuntimePermissions
class AddInfluencerFragment : TezFragment(), View.OnClickListener {

    /**
     * Compared with "action_update" for the button label and the influencer load, and passed on to
     * createOrUpdateInfluencer.
     */
    private var mActiveAction: String? = null
    /**
     * The ids matching the displayed names. They are set by the pickers, the dealer lookup or
     * populateData and sent as they stand, null when never set.
     */
    private var mSelectedType: String? = null
    private var mSelectedCustomer: Int? = null
    private var mSelectedSalesOffice: Int? = null
    private var mSelectedDistrict: Int? = null
    /**
     * Kept as text; the picker converts the chosen state's id with toString.
     */
    private var mSelectedState: String? = null

    /**
     * Built in onViewCreated with high accuracy only; fetchCurrentPlace checks the device settings
     * against it.
     */
    private var mLocationSettingsRequest: LocationSettingsRequest? = null
    /**
     * Once set, Submit sends right away and its coordinates go into the body.
     */
    private var placeFromIntent: Place? = null
    /**
     * Created in startCurrentPlaceRequest before fetchPlace uses it.
     */
    private lateinit var placesClient: PlacesClient

    /**
     * Set when Submit has to fetch a location before sending; the fetched place then submits.
     */
    private var mCreateRequestStatus = false

    private lateinit var viewModel: AddInfluencerViewModel

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        return inflater.inflate(R.layout.add_influencer_fragment, container, false)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        mActiveAction = getExtraData("action").toString()
        viewModel = ViewModelProviders.of(this).get(AddInfluencerViewModel::class.java)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        registerListeners()
        registerObservables()
        // The type, state and office pickers do nothing until this data set arrives.
        fetchRemoteData()
        mLocationSettingsRequest = LocationSettingsRequest.Builder()
            .addLocationRequest(LocationRequest.create().setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY))
            .build()
        actionSubmit.setText(if (mActiveAction == "action_update") R.string.action_update else R.string.action_submit)
        (context as? ActionCallback)?.onActionPerformed("ACTION_SHOW_FETCH_GEO_LOCATION")
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        // Hands the result to the PermissionsDispatcher helper, which runs fetchCurrentPlace on a
        // grant.
        onRequestPermissionsResult(requestCode, grantResults)
    }

    /**
     * Also serves as the look-up button's retry after a failed load.
     */
    private fun fetchRemoteData() {
        startLookUp()
        viewModel.fetchInfluencerDataSet()
    }

    private fun registerObservables() {
        // The lists come first, so an update can show the saved names; then the influencer.
        viewModel.influencerDataSetResponse.observe(this, Observer {
            if (mActiveAction == "action_update")
                // The influencer id is read from the extra as text and parsed to an Int.
                viewModel.getInfluencer(getExtraData("intent_extra_key_1").toString().toInt())
            else lookUpCompleted()
        })

        viewModel.influencerDetailsResponse.observe(this, Observer {
            lookUpCompleted()
            populateData(it)
        })

        viewModel.influencerDataSetError.observe(this, Observer {
            showLookUpMessage(it.message, true)
        })

        viewModel.customerLocationResponse.observe(this, Observer {
            hideLoading()
            // The dealer's id always replaces the selected one, even when the place fields below
            // are kept.
            mSelectedCustomer = it.businessId
            customer.setText(it.businessName)
            // The influencer usually works where the dealer is: fill the place fields still empty.
            if (TextUtils.isEmpty(salesOffice.text)) {
                salesOffice.setText(it.office)
                // A non-numeric office id gives null, and then no district list is loaded.
                mSelectedSalesOffice = it.sales_office?.toIntOrNull()
                salesDistrict.setText(it.salesDistrict)
                mSelectedDistrict = it.salesDistrictId
                mSelectedSalesOffice?.let { office -> viewModel.getDistrict(office) }
            }
            if (TextUtils.isEmpty(city.text)) city.setText(it.city)
            if (TextUtils.isEmpty(pin.text)) pin.setText(it.pinCode)
            if (TextUtils.isEmpty(state.text)) {
                state.setText(it.state)
                mSelectedState = it.stateId
            }
        })

        viewModel.customerLocationError.observe(this, Observer {
            hideLoading()
            showAlertMessage(it.message)
        })

        viewModel.salesDistrictResponse.observe(this, Observer {
            // Only hides the spinner; the district picker reads the list from the value later.
            hideLoading()
        })

        // Saved: the caller gets RESULT_OK and the screen closes.
        viewModel.createInfluencerResponse.observe(this, Observer {
            hideLoading()
            activity?.setResult(Activity.RESULT_OK)
            activity?.toast(it.message)
            activity?.finish()
        })

        // The form stays filled, so Submit can be pressed again.
        viewModel.createInfluencerError.observe(this, Observer {
            hideLoading()
            showAlertMessage(it.message)
        })
    }

    private fun populateData(item: InfluencerCustomerItem) {
        // The type id is found by matching the saved type name in the types list; with no match it
        // stays null.
        val typeItem = viewModel.influencerDataSetResponse.value?.first?.find { it.influencerType == item.influencerType }
        influencerType.setText(item.influencerType)
        mSelectedType = typeItem?.id
        fullName.setText(item.customerName)
        mobile.setText(item.mobile)
        landline.setText(item.phone)
        customer.setText(item.businessName)
        mSelectedCustomer = item.businessId
        salesOffice.setText(item.office)
        mSelectedSalesOffice = item.sales_office?.toIntOrNull()
        salesDistrict.setText(item.salesDistrict)
        mSelectedDistrict = item.salesDistrictId
        city.setText(item.city)
        pin.setText(item.pin)
        state.setText(item.state)
        mSelectedState = item.stateId

        // Loads the office's districts without a spinner, for the district picker.
        mSelectedSalesOffice?.let { viewModel.getDistrict(it) }
    }

    private fun registerListeners() {
        actionSubmit.setOnClickListener(this)
        lookUpButton.setOnClickListener(this)
        influencerType.setOnClickListener(this)
        customer.setOnClickListener(this)
        salesOffice.setOnClickListener(this)
        salesDistrict.setOnClickListener(this)
        state.setOnClickListener(this)

        // Landline is optional, so it has no watcher, just as it has no check in validateInputs.
        mapOf(
            influencerType to influencerTypeWrapper, fullName to fullNameWrapper, mobile to mobileWrapper,
            customer to customerWrapper, salesOffice to salesOfficeWrapper, salesDistrict to salesDistrictWrapper,
            city to cityWrapper, pin to pinWrapper, state to stateWrapper
        ).forEach { (field, wrapper) ->
            field.afterTextChanged { instantInputValidation(it, wrapper) }
        }
    }

    /**
     * A filled field clears its own error; an emptied one re-runs the form's checks.
     */
    private fun instantInputValidation(inputField: String, textInputLayout: TextInputLayout) {
        if (!TextUtils.isEmpty(inputField)) clearInputError(textInputLayout)
        else validateInputs()
    }

    override fun onClick(view: View?) {
        when (view!!.id) {
            R.id.lookUpButton -> fetchRemoteData()
            // Nothing opens until the data set has loaded. The picker then returns an index into
            // the same types list.
            R.id.influencerType -> viewModel.influencerDataSetResponse.value?.first?.let { list ->
                showList(list.map { it.influencerType }, influencerType) { mSelectedType = list[it].id }
            }
            R.id.customer -> showCustomerCodeInput()
            R.id.salesOffice -> viewModel.influencerDataSetResponse.value?.third?.let { list ->
                showList(list.map { it.office }, salesOffice) {
                    mSelectedSalesOffice = list[it].salesOfficeId
                    // A new office clears the district and loads the office's districts.
                    mSelectedDistrict = null
                    salesDistrict.setText(null)
                    showLoading()
                    viewModel.getDistrict(mSelectedSalesOffice!!)
                }
            }
            // Before any office's districts load, the empty list shows the no-items toast.
            R.id.salesDistrict -> viewModel.salesDistrictResponse.value.orEmpty().let { list ->
                showList(list.map { it.district }, salesDistrict) { mSelectedDistrict = list[it].districtId }
            }
            // The second list holds the states; the chosen id is kept as text.
            R.id.state -> viewModel.influencerDataSetResponse.value?.second?.let { list ->
                showList(list.map { it.stateName }, state) { mSelectedState = list[it].stateId.toString() }
            }
            R.id.actionSubmit -> if (validateInputs()) {
                // A place fetched earlier, by a submit or by the toolbar action, is reused.
                if (placeFromIntent != null) createInfluencer()
                else {
                    // The flag makes the fetched place submit straight away in fetchPlace.
                    mCreateRequestStatus = true
                    fetchCurrentPlaceWithPermissionCheck()
                }
            }
        }
    }

    /**
     * Shows the names in a picker; the chosen one fills the field and its index goes to onPick.
     */
    private fun showList(names: List<String?>, field: TezTextInputEditText, onPick: (Int) -> Unit) {
        // An empty list shows a toast and no dialog.
        if (names.isEmpty()) {
            activity?.toast(getString(R.string.label_no_items))
            return
        }
        // The names keep their list order, so index i in the dialog is index i in the caller's
        // list.
        val items = names.toTypedArray<CharSequence?>()
        AlertDialog.Builder(requireContext())
            .setItems(items) { _, i ->
                field.setText(items[i])
                onPick(i)
            }.show()
    }

    /**
     * Asks for the linked dealer's customer code and looks the dealer up.
     */
    private fun showCustomerCodeInput() {
        // The dialog starts with the currently linked dealer id, if any.
        showAlertInputDialog(
            hint = getString(R.string.hint_customer_code), message = mSelectedCustomer?.toString(), editable = true,
            negativeButton = getString(R.string.action_cancel), callBack = object : ActionCallback {
                override fun onActionPerformed(action: String, extras: Any?) {
                    // The entry is trimmed and parsed, so " 1234 " looks up 1234; Cancel or a
                    // non-number does nothing.
                    val code = extras?.toString()?.trim()?.toIntOrNull()
                    if (action == "ACTION_POSITIVE" && code != null) {
                        showLoading()
                        viewModel.getCustomerLocation(code)
                    }
                }
            })
    }

    private fun validateInputs(): Boolean {
        // Checked in form order, and only the first empty field gets an error; the mobile length
        // is checked after all are filled.
        val required = listOf(
            influencerType to influencerTypeWrapper, fullName to fullNameWrapper, mobile to mobileWrapper,
            customer to customerWrapper, salesOffice to salesOfficeWrapper, salesDistrict to salesDistrictWrapper,
            city to cityWrapper, pin to pinWrapper, state to stateWrapper
        )
        required.firstOrNull { TextUtils.isEmpty(it.first.text) }?.let {
            showInputError(it.second, R.string.error_required)
            return false
        }
        // Fewer than 10 characters fails: 9 digits are rejected, 10 or more pass.
        if (mobile.text!!.length < 10) {
            showInputError(mobileWrapper, R.string.error_invalid_mobile)
            return false
        }
        return true
    }

    private fun createInfluencer() {
        showLoading()
        // Cleared first so a later place fetch does not send again.
        mCreateRequestStatus = false
        // Gson writes a null value as JSON null, so unset ids and a missing place go as nulls;
        // landline may be an empty string.
        val body = JsonObject().apply {
            addProperty("user_id", PrefHelper.getUser(requireContext())?.id)
            addProperty("influencer_type_id", mSelectedType)
            addProperty("full_name", fullName.text.toString().trim())
            addProperty("mobile", mobile.text.toString().trim())
            addProperty("landline", landline.text.toString().trim())
            addProperty("business_id", mSelectedCustomer)
            addProperty("sales_office", mSelectedSalesOffice)
            addProperty("district_id", mSelectedDistrict)
            addProperty("city", city.text.toString().trim())
            addProperty("pin", pin.text.toString().trim())
            addProperty("state_id", mSelectedState)
            addProperty("latitude", placeFromIntent?.latLng?.latitude)
            addProperty("longitude", placeFromIntent?.latLng?.longitude)
        }
        viewModel.createOrUpdateInfluencer(mActiveAction, getExtraData("intent_extra_key_1")?.toString(), body)
    }

    /**
     * The toolbar's fetch: without the submit flag, the place only prefills city and PIN.
     */
    fun onActionPerformed() {
        fetchCurrentPlaceWithPermissionCheck()
    }

    @NeedsPermission(Manifest.permission.ACCESS_FINE_LOCATION)
    fun fetchCurrentPlace() {
        // A settings failure drops the waiting submit and asks the user to turn location on; no
        // resolution dialog is shown here.
        LocationServices.getSettingsClient(requireActivity())
            .checkLocationSettings(mLocationSettingsRequest)
            .addOnSuccessListener { startCurrentPlaceRequest() }
            .addOnFailureListener {
                mCreateRequestStatus = false
                activity?.toast(getString(R.string.error_turn_on_location_service))
            }
    }

    private fun startCurrentPlaceRequest() {
        showLoading()
        if (!Places.isInitialized())
            Places.initialize(requireContext(), getString(R.string.google_service_api_key))
        placesClient = Places.createClient(requireContext())
        // Only the most likely place is used; no place at all gives the no-location message.
        placesClient.findCurrentPlace(FindCurrentPlaceRequest.builder(listOf(Place.Field.ID)).build())
            .addOnSuccessListener { response ->
                val placeId = response.placeLikelihoods.firstOrNull()?.place?.id
                if (placeId == null) onPlaceFailure(getString(R.string.error_no_location_found))
                else fetchPlace(placeId)
            }
            .addOnFailureListener { onPlaceFailure(it.message) }
    }

    private fun fetchPlace(placeId: String) {
        // Address components are fetched too, for prefillFieldsFromGeoLocation.
        val fields = listOf(Place.Field.LAT_LNG, Place.Field.ADDRESS_COMPONENTS)
        placesClient.fetchPlace(FetchPlaceRequest.builder(placeId, fields).build())
            .addOnSuccessListener { response ->
                placeFromIntent = response.place
                // A waiting submit sends now; otherwise the place only prefills the form.
                if (mCreateRequestStatus) createInfluencer()
                else {
                    hideLoading()
                    prefillFieldsFromGeoLocation()
                }
            }
            .addOnFailureListener { onPlaceFailure(it.message) }
    }

    /**
     * Every place failure drops the waiting submit.
     */
    private fun onPlaceFailure(message: String?) {
        mCreateRequestStatus = false
        hideLoading()
        showAlertMessage(message ?: getString(R.string.something_went_wrong))
    }

    /**
     * Fills city and PIN from the fetched place.
     */
    private fun prefillFieldsFromGeoLocation() {
        // Components are matched by type: "locality" fills city and "postal_code" fills PIN,
        // overwriting what was typed. A missing type leaves its field alone.
        val addressComponents = placeFromIntent?.addressComponents?.asList()
        addressComponents?.find { it.types.contains("locality") }?.let { city.setText(it.name) }
        addressComponents?.find { it.types.contains("postal_code") }?.let { pin.setText(it.name) }
    }

    @OnPermissionDenied(Manifest.permission.ACCESS_FINE_LOCATION)
    fun onLocationDenied() {
        // A denial ends the waiting submit.
        mCreateRequestStatus = false
        activity?.toast(getString(R.string.permission_location_denied))
    }

    @OnShowRationale(Manifest.permission.ACCESS_FINE_LOCATION)
    fun showRationaleForLocation(request: PermissionRequest) {
        // Not cancelable; Allow proceeds to the system prompt and Deny is reported to
        // onLocationDenied.
        AlertDialog.Builder(requireContext())
            .setPositiveButton(R.string.action_allow) { _, _ -> request.proceed() }
            .setNegativeButton(R.string.action_deny) { _, _ -> request.cancel() }
            .setCancelable(false)
            .setMessage(R.string.permission_location_rationale)
            .show()
    }

    @OnNeverAskAgain(Manifest.permission.ACCESS_FINE_LOCATION)
    fun onLocationNeverAskAgain() {
        // Also ends the waiting submit.
        mCreateRequestStatus = false
        activity?.toast(getString(R.string.permission_location_never_ask_again))
    }

    override fun onDestroy() {
        super.onDestroy()
        viewModel.onDestroy(this)
    }

    companion object {
        @JvmStatic
        fun newInstance(bundle: Bundle): AddInfluencerFragment {
            // The bundle carries the action and, for an update, the influencer id.
            return AddInfluencerFragment().apply { arguments = bundle }
        }
    }
}
