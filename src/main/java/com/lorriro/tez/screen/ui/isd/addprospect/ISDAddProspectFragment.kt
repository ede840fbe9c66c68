/*
 * Drives one form through three server steps held in ISDAddProspectViewModel: the data set of
 * offices and states, then the details of an existing prospect, then the districts of the chosen
 * office. Submitting validates the form, then finds the device's current place. That search passes
 * through the location settings check, the location permission and the Places client, and the
 * prospect is sent only once coordinates are in hand. Each result arrives on a LiveData observed
 * in registerObservables, which chains the next request. The selected ids in the m-prefixed
 * fields, not the text in the boxes, are what validation checks and what is sent.
 */
package com.lorriro.tez.screen.ui.isd.addprospect

import android.Manifest.permission.ACCESS_FINE_LOCATION
import android.annotation.SuppressLint
import android.app.Activity
import android.app.DatePickerDialog
import android.content.Intent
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
import com.google.gson.JsonObject
import com.lorriro.tez.R
import com.lorriro.tez.model.Districts
import com.lorriro.tez.model.SalesOffice
import com.lorriro.tez.model.States
import com.lorriro.tez.model.isd.ISDProspect
import com.lorriro.tez.screen.base.TezFragment
import com.lorriro.tez.util.PrefHelper
import com.lorriro.tez.util.isValidEmail
import com.lorriro.tez.util.nullOrValue
import com.lorriro.tez.util.toast
import java.util.Calendar
import kotlinx.android.synthetic.main.isd_add_prospect_fragment.*
import permissions.dispatcher.NeedsPermission
import permissions.dispatcher.OnNeverAskAgain
import permissions.dispatcher.OnPermissionDenied
import permissions.dispatcher.OnShowRationale
import permissions.dispatcher.PermissionRequest
import permissions.dispatcher.RuntimePermissions

/**
 * Adds a walk-in lead ("action_edit") or shows and updates one ("action_view", "prospect_id"):
 * name, mobile, email, date of birth, sales office, district, state and city, geo-tagged with the
 * place where it is saved. The sales offices and states load first; an existing prospect is
 * fetched after them so its choices can be shown.
 */
@RuntimePermissions
class ISDAddProspectFragment : TezFragment(), View.OnClickListener {

    private lateinit var viewModel: ISDAddProspectViewModel

    /**
     * Read once in onCreate. "action_view" makes the data-set observer load the stored prospect,
     * and the value is passed to the view model on save.
     */
    private var mActiveAction: String? = null
    private var mSalesOffices: List<SalesOffice> = emptyList()
    private var mStates: List<States> = emptyList()
    /**
     * Choices for the pick dialogs. The districts stay empty until an office is known, and while
     * they are empty the district field shows a warning instead of a dialog.
     */
    private var mDistricts: List<Districts> = emptyList()
    /**
     * Server ids of the picked office, district and state. Null means nothing has been picked,
     * which validateInputs reports as a missing field.
     */
    private var mSelectedSalesOffice: Int? = null
    private var mSelectedDistrict: Int? = null
    private var mSelectedState: Int? = null

    private lateinit var placesClient: PlacesClient
    private var mLocationSettingsRequest: LocationSettingsRequest? = null
    private var mSettingsClient: SettingsClient? = null
    /**
     * Place whose coordinates are sent on save. Once found it is kept, so a later submit saves
     * again without a new location search.
     */
    private var placeFromIntent: Place? = null

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View =
        inflater.inflate(R.layout.isd_add_prospect_fragment, container, false)

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        mActiveAction = getExtraData("action").toString()
        viewModel = ViewModelProviders.of(this).get(ISDAddProspectViewModel::class.java)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        registerObservables()
        listOf(actionSubmit, lookUpButton, salesOffice, salesDistrict, stateProvince, dob).forEach { it.setOnClickListener(this) }
        // Built before any submit so that fetchCurrentPlace has a settings client and a request to
        // check.
        buildLocationSettingsRequest()
        fetchRemoteData()
    }

    private fun fetchRemoteData() {
        // The look-up state stays until the data set has loaded, and for a view until the prospect
        // has loaded too. lookUpButton runs this again.
        startLookUp()
        viewModel.fetchProspectDataSet()
    }

    private fun registerObservables() {
        viewModel.prospectDataSetResponse.observe(this, Observer {
            mSalesOffices = it.salesOffice.orEmpty()
            mStates = it.state.orEmpty()
            // For "action_view" the look-up is completed only when the prospect's details arrive,
            // in the observer below.
            if (mActiveAction == "action_view") {
                viewModel.getProspect(getExtraData("prospect_id").toString())
            } else {
                lookUpCompleted()
            }
        })
        // A data-set failure is shown as the look-up message instead of completing the look-up.
        viewModel.prospectDataSetError.observe(this, Observer { showLookUpMessage(it.message, true) })
        viewModel.prospectDetailsResponse.observe(this, Observer {
            lookUpCompleted()
            populateData(it)
        })
        // Replaces the district choices with those of the office last asked about; the district
        // dialog reads this list.
        viewModel.salesDistrictResponse.observe(this, Observer { mDistricts = it })
        // A saved prospect ends the screen with RESULT_OK, which lets the caller tell a save from
        // a back press.
        viewModel.prospectResponse.observe(this, Observer {
            hideLoading()
            activity?.toast(it.message)
            activity?.setResult(Activity.RESULT_OK)
            activity?.finish()
        })
        // On a failed save the form keeps its values and any found place, so submitting again
        // retries.
        viewModel.createProspectError.observe(this, Observer {
            hideLoading()
            showAlertMessage(it.message)
        })
    }

    /**
     * Shows the stored names in the fields and keeps the stored ids. It then loads that office's
     * districts, so the district can be changed without picking the office again.
     */
    private fun populateData(prospect: ISDProspect) {
        fullName.setText(prospect.name)
        mobile.setText(prospect.phone)
        email.setText(prospect.email)
        dob.setText(prospect.dob)
        city.setText(prospect.city)
        salesOffice.setText(prospect.office)
        salesDistrict.setText(prospect.salesDistrict)
        stateProvince.setText(prospect.state)
        mSelectedSalesOffice = prospect.salesOffice
        mSelectedDistrict = prospect.districtId
        mSelectedState = prospect.stateId
        prospect.salesOffice?.let { viewModel.getDistrict(it) }
    }

    override fun onClick(view: View) {
        when (view.id) {
            R.id.lookUpButton -> fetchRemoteData()
            R.id.dob -> showDateOfBirthPicker()
            R.id.salesOffice -> pick(mSalesOffices.map { it.office }) {
                salesOffice.setText(mSalesOffices[it].office)
                mSelectedSalesOffice = mSalesOffices[it].salesOfficeId
                // A new office has other districts, so the district is chosen again.
                salesDistrict.text = null
                mSelectedDistrict = null
                mDistricts = emptyList()
                // The new districts arrive through salesDistrictResponse; until then the district
                // field only warns.
                viewModel.getDistrict(mSelectedSalesOffice!!)
            }
            R.id.salesDistrict -> if (mDistricts.isEmpty()) activity?.toast(getString(R.string.warning_select_sales_office))
                else pick(mDistricts.map { it.district }) {
                    salesDistrict.setText(mDistricts[it].district)
                    mSelectedDistrict = mDistricts[it].districtId
                }
            R.id.stateProvince -> pick(mStates.map { it.stateName }) {
                stateProvince.setText(mStates[it].stateName)
                mSelectedState = mStates[it].stateId
            }
            // With a place already found the save goes straight out. Otherwise the generated
            // permission check runs fetchCurrentPlace once ACCESS_FINE_LOCATION is granted.
            R.id.actionSubmit -> if (validateInputs()) {
                if (placeFromIntent != null) createProspect() else fetchCurrentPlaceWithPermissionCheck()
            }
        }
    }

    /**
     * Passes the picked row index to onPicked. Null labels show as empty rows, so each index still
     * matches the list the labels came from.
     */
    private fun pick(labels: List<String?>, onPicked: (Int) -> Unit) {
        AlertDialog.Builder(requireContext()).setItems(labels.map { it.orEmpty() }.toTypedArray()) { _, i -> onPicked(i) }.show()
    }

    /**
     * Name, a 10-digit mobile, office, district, state and city are needed; an email, when
     * given, must be valid. Checks stop at the first failing field.
     */
    private fun validateInputs(): Boolean {
        // Pairs each field's wrapper with whether it fails. For example, a mobile of "98765" has
        // length 5, so its pair is true, and if the name passed, error_mobile is shown on
        // mobileWrapper. An empty mobile fails the same way.
        val checks = listOf(
            fullNameWrapper to TextUtils.isEmpty(fullName.text?.trim()),
            mobileWrapper to (mobile.text?.length != 10),
            emailWrapper to (!TextUtils.isEmpty(email.text) && !email.isValidEmail()),
            salesOfficeWrapper to (mSelectedSalesOffice == null),
            salesDistrictWrapper to (mSelectedDistrict == null),
            stateProvinceWrapper to (mSelectedState == null),
            cityWrapper to TextUtils.isEmpty(city.text?.trim())
        )
        // Every old error is cleared first, so only the current first failure stays marked.
        checks.forEach { clearInputError(it.first) }
        val failed = checks.firstOrNull { it.second } ?: return true
        showInputError(failed.first, if (failed.first == mobileWrapper) R.string.error_mobile else if (failed.first == emailWrapper) R.string.error_email else R.string.error_required)
        return false
    }

    private fun showDateOfBirthPicker() {
        val calendar = Calendar.getInstance()
        // The picker's month is zero-based, hence m + 1: picking 5 March 1994 gives month 2 and
        // the text "1994-03-05".
        val dialog = DatePickerDialog(requireContext(), { _, y, m, d -> dob.setText(String.format("%04d-%02d-%02d", y, m + 1, d)) },
            calendar.get(Calendar.YEAR) - 30, calendar.get(Calendar.MONTH), calendar.get(Calendar.DATE))
        // Dates after today cannot be chosen; the picker opens thirty years back.
        dialog.datePicker.maxDate = calendar.timeInMillis
        dialog.show()
    }

    private fun createProspect() {
        showLoading()
        val body = JsonObject()
        // Gson writes a null value as JSON null, such as an unpicked id or a place without
        // coordinates.
        body.addProperty("user_id", PrefHelper.getUser(requireContext())?.id)
        body.addProperty("name", fullName.text.toString().trim())
        body.addProperty("phone", mobile.nullOrValue())
        body.addProperty("email", email.nullOrValue())
        body.addProperty("dob", dob.nullOrValue())
        body.addProperty("city", city.text.toString().trim())
        body.addProperty("sales_office", mSelectedSalesOffice)
        body.addProperty("district_id", mSelectedDistrict)
        body.addProperty("state_id", mSelectedState)
        // Coordinates come only from the place found in getCurrentPlaceId.
        body.addProperty("latitude", placeFromIntent?.latLng?.latitude)
        body.addProperty("longitude", placeFromIntent?.latLng?.longitude)
        viewModel.createProspect(mActiveAction, getExtraData("prospect_id")?.toString(), body)
    }

    private fun buildLocationSettingsRequest() {
        // This request only tells checkLocationSettings what must be available: high accuracy, a
        // 10 s interval and at most one update every 5 s. It is never used to receive updates
        // here.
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
        // If the settings already satisfy the request, the place search starts; otherwise the
        // failure decides whether the system can ask the user to change them.
        mSettingsClient?.checkLocationSettings(mLocationSettingsRequest)
            ?.addOnSuccessListener { startCurrentPlaceRequest() }
            ?.addOnFailureListener { resolveLocationProviderAccessRequestFailure(it) }
    }

    private fun startCurrentPlaceRequest() {
        showLoading()
        // Places is initialized only when it is not yet initialized, with the key from resources.
        // A new client is made for each search.
        if (!Places.isInitialized()) {
            Places.initialize(requireContext(), getString(R.string.google_service_api_key))
        }
        placesClient = Places.createClient(requireContext())
        // Fifteen retries allow at most sixteen findCurrentPlace calls, at least a second apart.
        getCurrentPlaceId(15)
    }

    private fun resolveLocationProviderAccessRequestFailure(exception: Exception) {
        // Status codes other than these two end the submit with no message.
        when ((exception as ApiException).statusCode) {
            LocationSettingsStatusCodes.RESOLUTION_REQUIRED -> try {
                // Request code 100 resumes the place request in onActivityResult.
                startIntentSenderForResult((exception as ResolvableApiException).resolution.intentSender, 100, null, 0, 0, 0, null)
            } catch (e: Exception) {
                activity?.toast(getString(R.string.something_went_wrong))
            }
            // The user must change these settings outside the app; nothing is retried.
            LocationSettingsStatusCodes.SETTINGS_CHANGE_UNAVAILABLE ->
                activity?.toast("Location settings are inadequate, and cannot be fixed here. Fix in Settings.")
        }
    }

    /**
     * Status 8 is retried one second apart while retries last; a place found saves the prospect.
     */
    @SuppressLint("MissingPermission")
    private fun getCurrentPlaceId(retries: Int) {
        // Asks only for the place id first, then fetches that place's coordinates. The save starts
        // from the inner success listener.
        placesClient.findCurrentPlace(FindCurrentPlaceRequest.builder(listOf(Place.Field.ID)).build())
            .addOnSuccessListener { response ->
                val placeId = response?.placeLikelihoods?.firstOrNull()?.place?.id ?: run {
                    hideLoading()
                    showAlertMessage(getString(R.string.something_went_wrong))
                    return@addOnSuccessListener
                }
                placesClient.fetchPlace(FetchPlaceRequest.builder(placeId, listOf(Place.Field.LAT_LNG)).build())
                    .addOnSuccessListener {
                        placeFromIntent = it?.place
                        createProspect()
                    }
                    .addOnFailureListener { placeFailed(it) }
            }.addOnFailureListener {
                if ((it as? ApiException)?.statusCode == 8 && retries > 0) {
                    // Each retry waits one second and runs only if the fragment is still added.
                    Handler().postDelayed({ if (isAdded) getCurrentPlaceId(retries - 1) }, 1000)
                } else {
                    placeFailed(it)
                }
            }
    }

    /**
     * Ends the loading state begun in startCurrentPlaceRequest and shows the failure's own message
     * when it has one.
     */
    private fun placeFailed(exception: Exception) {
        hideLoading()
        showAlertMessage(exception.message ?: getString(R.string.something_went_wrong))
    }

    /**
     * A denial, or never-ask-again below, ends the submit with a toast, and the prospect is not
     * saved.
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

    /**
     * The dialog cannot be cancelled, so the pending request always gets proceed or cancel.
     */
    private fun showRationaleDialog(@StringRes messageResId: Int, request: PermissionRequest) {
        AlertDialog.Builder(requireContext())
            .setPositiveButton(R.string.action_allow) { _, _ -> request.proceed() }
            .setNegativeButton(R.string.action_deny) { _, _ -> request.cancel() }
            .setCancelable(false)
            .setMessage(messageResId)
            .show()
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        // Hands the result to the generated permission code, which calls fetchCurrentPlace or one
        // of the callbacks above.
        onRequestPermissionsResult(requestCode, grantResults)
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        when {
            // Request 100 comes from the settings dialog. After OK, the place search starts a
            // second later and skips the settings check that has already passed.
            requestCode == 100 && resultCode == Activity.RESULT_OK -> Handler().postDelayed({ startCurrentPlaceRequest() }, 1000)
            requestCode == 100 -> activity?.toast(getString(R.string.error_turn_on_location_service))
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        viewModel.onDestroy(this)
    }

    companion object {
        @JvmStatic
        fun newInstance(bundle: Bundle) = ISDAddProspectFragment().apply { arguments = bundle }
    }
}
