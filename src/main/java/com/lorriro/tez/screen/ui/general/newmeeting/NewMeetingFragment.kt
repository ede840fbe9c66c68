/*
 * Builds the form for logging a new meeting: a location filled from the device's current place,
 * one or more outcomes picked from a remotely loaded list, an optional reminder date and free-text
 * remarks. On submit, the inputs are validated and packed into a JsonObject that the view model
 * sends; its LiveData results either finish the activity or show an alert. The location path runs
 * through a permission check, a location-settings check (possibly via a system resolution dialog),
 * a current-place lookup that retries on status code 8, and a fetch of the place's details. The
 * place details may fall back through the likelihood list. State shared across these callbacks is
 * the selected outcomes, the fetched place, the retry counter and the Places client.
 */
package com.lorriro.tez.screen.ui.general.newmeeting

import android.Manifest
import android.annotation.SuppressLint
import android.app.Activity.RESULT_CANCELED
import android.app.Activity.RESULT_OK
import android.app.DatePickerDialog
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
import com.google.android.libraries.places.api.net.FetchPlaceResponse
import com.google.android.libraries.places.api.net.FindCurrentPlaceRequest
import com.google.android.libraries.places.api.net.FindCurrentPlaceResponse
import com.google.android.libraries.places.api.net.PlacesClient
import com.google.android.material.textfield.TextInputLayout
import com.google.gson.Gson
import com.google.gson.JsonObject
import com.lorriro.tez.R
import com.lorriro.tez.screen.base.TezFragment
import com.lorriro.tez.util.afterTextChanged
import com.lorriro.tez.util.nullOrValue
import com.lorriro.tez.util.toast
import com.lorriro.tez.util.PrefHelper
import java.util.Calendar
import java.util.Date
import kotlinx.android.synthetic.main.new_meeting_fragment.view.*
import permissions.dispatcher.NeedsPermission
import permissions.dispatcher.OnNeverAskAgain
import permissions.dispatcher.OnPermissionDenied
import permissions.dispatcher.OnShowRationale
import permissions.dispatcher.PermissionRequest
import permissions.dispatcher.RuntimePermissions

/**
 * The PermissionsDispatcher processor reads the annotations below and generates
 * fetchCurrentPlaceWithPermissionCheck and the two-argument onRequestPermissionsResult this class
 * calls.
 */
@RuntimePermissions
class NewMeetingFragment : TezFragment(), View.OnClickListener {

    /**
     * Assigned in onCreate, which runs before onViewCreated starts observing and fetching through
     * it.
     */
    private lateinit var viewModel: NewMeetingViewModel

    /**
     * Keys are the selected outcome labels and values the index each had when ticked; only the
     * keys are read, when building the label text and when mapping labels back to ids on submit.
     */
    private var mSelectedOutcome = HashMap<String, Int>()

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.new_meeting_fragment, container, false)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The view model is scoped to this fragment, so its LiveData survives view recreation
        // while the fragment lives.
        viewModel = ViewModelProviders.of(this).get(NewMeetingViewModel::class.java)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Sets up mSettingsClient and mLocationSettingsRequest before any location tap can use
        // them, then starts the outcome lookup at once.
        buildLocationSettingsRequest()
        registerListeners()
        registerObservables()
        fetchRemoteData()
    }

    private fun registerListeners() {
        requireView().outcome.setOnClickListener(this)
        requireView().actionSubmit.setOnClickListener(this)
        requireView().lookUpButton.setOnClickListener(this)
        requireView().location.setOnClickListener(this)
        requireView().reminder.setOnClickListener(this)

        // A non-empty value clears that field's error; an empty one reruns full validation, which
        // flags the first empty required field, and that may not be the field being edited.
        requireView().outcome.afterTextChanged { inputField ->
            instantInputValidation(inputField, requireView().outcomeWrapper)
        }

        requireView().location.afterTextChanged {
            instantInputValidation(it, requireView().locationWrapper)
        }

        requireView().reminder.afterTextChanged { inputField ->
            instantInputValidation(inputField, requireView().reminderWrapper)
        }
    }

    private fun instantInputValidation(inputField: String, textInputLayout: TextInputLayout) {
        if (!TextUtils.isEmpty(inputField)) clearInputError(textInputLayout)
        else validateInputs()
    }

    private fun buildLocationSettingsRequest() {
        val mLocationRequest = LocationRequest.create()
        mLocationRequest?.interval = 10000
        mLocationRequest?.fastestInterval = 5000
        mLocationRequest?.priority = LocationRequest.PRIORITY_HIGH_ACCURACY

        mLocationRequest?.let {
            mSettingsClient = LocationServices.getSettingsClient(requireActivity())
            val builder = LocationSettingsRequest.Builder()
            builder.addLocationRequest(it)
            mLocationSettingsRequest = builder.build()
        }
    }

    private var mLocationSettingsRequest: LocationSettingsRequest? = null

    private var mSettingsClient: SettingsClient? = null

    /**
     * Checks location before outcome and returns false at the first empty one, so with both empty
     * only the location error shows; reminder and remarks are optional.
     */
    private fun validateInputs() =
        when {
            TextUtils.isEmpty(requireView().location.text) -> {
                showInputError(requireView().locationWrapper, R.string.error_required)
                false
            }

            TextUtils.isEmpty(requireView().outcome.text) -> {
                showInputError(requireView().outcomeWrapper, R.string.error_required)
                false
            }

            else -> true
        }

    /**
     * Remaining retries for status code 8 in getCurrentPlaceId; it goes back to 15 after a success
     * or after retries run out.
     */
    var retryCounter = 15

    override fun onClick(view: View) {
        when (view.id) {
            R.id.outcome -> showMeetingOutcomePicker()
            R.id.actionSubmit -> submitMeeting()
            R.id.lookUpButton -> fetchRemoteData()
            // Goes through the generated wrapper, so fetchCurrentPlace runs only once location
            // permission is held.
            R.id.location -> fetchCurrentPlaceWithPermissionCheck()
            R.id.reminder -> showReminderDatePicker()
        }
    }

    /**
     * The picker starts at today, and minDate is set to the current moment, so earlier days cannot
     * be chosen.
     */
    private fun showReminderDatePicker() {
        val calendar = Calendar.getInstance()
        calendar.time = Date()

        hideKeyboard(requireActivity())

        // DatePicker months are zero-based, so month 2 and day 5 are written as "-03-05" after the
        // four-digit year.
        val datePickerDialog = DatePickerDialog(requireContext(), DatePickerDialog.OnDateSetListener { picker, year, month, day ->
            requireView().reminder
                .setText(String.format("%04d-%02d-%02d", year, month + 1, day))
        },
            calendar.get(Calendar.YEAR),
            calendar.get(Calendar.MONTH),
            calendar.get(Calendar.DAY_OF_MONTH)
        )

        val datePicker = datePickerDialog.datePicker
        datePicker.minDate = calendar.timeInMillis
        datePickerDialog.show()
    }

    /**
     * location_name, lat and lon come from placeFromIntent, not from the location text, so they
     * carry only what the last successful place fetch set.
     */
    private fun submitMeeting() {
        if (validateInputs()) {
            showLoading()
            JsonObject().apply {
                addProperty(
                    "user_id",
                    PrefHelper.getUser(requireContext())?.id
                )
                // The string template turns whatever getExtraData returns into text, whatever its
                // type.
                addProperty("business_id", "${getExtraData("customer_id")}")
                addProperty("location_name", placeFromIntent?.address)
                addProperty("type", getUserType())
                addProperty("reminder_option", requireView().reminder.nullOrValue())
                // Gson serialises the ArrayList<Int> to a JSON array of numbers, so the server
                // gets every selected id.
                val outComeArray = Gson().toJsonTree(getSelectedOutcomeIds())
                add("outcome_id", outComeArray.asJsonArray)
                addProperty("remarks", "${requireView().description.text}")
                addProperty("lat", placeFromIntent?.latLng?.latitude)
                addProperty("lon", placeFromIntent?.latLng?.longitude)
                // The reply arrives through submitMeetingResponse or submitMeetingError, observed
                // in registerObservables.
                viewModel.sendMeeting(this)
            }
        }
    }

    /**
     * Only the two listed action strings change the type; any other value, including a missing
     * extra, gives "dealer".
     */
    private fun getUserType(): String {
        return when ("${getExtraData("action")}") {
            "ACTION_VIEW_INFLUENCER" -> "influencer"
            "ACTION_VIEW_PROSPECT" -> "prospect"
            else -> "dealer"
        }
    }

    /**
     * Walks the loaded outcome list in its own order and keeps the ids whose label is a selected
     * key; if outcomes have not loaded, the list is empty.
     */
    private fun getSelectedOutcomeIds(): ArrayList<Int> {
        val outCome = viewModel.outComeResponse.value
        val items: ArrayList<Int> = ArrayList()
        outCome?.forEach {
            if (mSelectedOutcome.containsKey(it.outcome)) {
                items.add(it.outcomeId)
            }
        }
        return items
    }

    /**
     * Observers use the fragment as lifecycle owner; a successful submit shows the server message
     * and closes the hosting activity.
     */
    private fun registerObservables() {
        viewModel.outComeResponse.observe(this, Observer {
            lookUpCompleted()
        })
        viewModel.outComeError.observe(this, Observer {
            showLookUpMessage(it.message, true)
        })
        viewModel.submitMeetingResponse.observe(this, Observer {
            hideLoading()
            activity?.toast(it.message)
            activity?.finish()
        })
        viewModel.submitMeetingError.observe(this, Observer {
            hideLoading()
            showAlertMessage(it.message)
        })
    }

    /**
     * Runs when the view is created and again from the look-up button, so a failed outcome load
     * can be retried.
     */
    private fun fetchRemoteData() {
        startLookUp()
        viewModel.getMeetingOutCome()
    }

    /**
     * Edits a copy of the selection so Cancel leaves mSelectedOutcome unchanged; nothing is shown
     * while outcomes are still null.
     */
    private fun showMeetingOutcomePicker() {
        // Multi choice items dialog.
        val selectedSubject = HashMap(mSelectedOutcome)
        val outComes = viewModel.outComeResponse.value

        outComes?.let { meetingOutcomes ->
            val subjects = Array(meetingOutcomes.size) { meetingOutcomes[it].outcome }
            val checked = BooleanArray(meetingOutcomes.size)
            for ((i, subject) in meetingOutcomes.withIndex()) {
                // Restores each tick from the saved keys, so a reopened dialog shows the previous
                // choice.
                checked[i] = selectedSubject.containsKey(subject.outcome)
            }

            AlertDialog.Builder(requireContext())
                .setMultiChoiceItems(subjects, checked) { _, which, newValue ->
                    if (newValue) {
                        subjects[which]?.let {
                            // The label is the key, so ticking two outcomes with the same label
                            // keeps only one entry.
                            selectedSubject[it] = which
                        }
                    } else {
                        selectedSubject.remove(subjects[which])
                    }
                }
                .setPositiveButton(R.string.common_ok) { dialog, _ ->
                    val selectedSize = selectedSubject.size
                    // Clearing fires the text watcher with an empty value, which may briefly flag
                    // an error until the append below fills the field.
                    requireView().outcome.text?.clear()
                    // Joins keys in HashMap iteration order, not list order; with three keys a
                    // separator follows indexes 0 and 1 only (selectedSize - 1 > i), giving "a, b,
                    // c".
                    for ((i, key) in selectedSubject.keys.withIndex()) {
                        requireView().outcome.append("$key")

                        if (selectedSize - 1 > i) {
                            requireView().outcome.append(", ")
                        }
                        dialog.dismiss()
                    }
                    // Commits the copy; an empty selection leaves the field blank and the submit
                    // check fails on it.
                    mSelectedOutcome = selectedSubject
                }
                .setNegativeButton(R.string.common_cancel) { dialog, _ ->
                    dialog.dismiss()
                }
                .show()
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        // Passes the fragment to the view model so it can act on its own teardown.
        viewModel.onDestroy(this)
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)

        // NOTE: delegate the permission handling to generated function
        onRequestPermissionsResult(requestCode, grantResults)
    }

    /**
     * Checks the location settings and, once they are satisfied, requests the current place.
     */
    @NeedsPermission(Manifest.permission.ACCESS_FINE_LOCATION)
    fun fetchCurrentPlace() {
        // If settings already meet the request, the Places lookup starts; otherwise the failure
        // goes to the resolver. Both calls do nothing when mSettingsClient is null.
        mSettingsClient?.checkLocationSettings(mLocationSettingsRequest)
            ?.addOnSuccessListener {
                startCurrentPlaceRequest()
            }
            ?.addOnFailureListener { exception ->
                resolveLocationProviderAccessRequestFailure(exception)

            }
    }

    private fun resolveLocationProviderAccessRequestFailure(exception: Exception) {

        // The cast assumes the failure is an ApiException; status codes other than the two handled
        // fall through with no feedback.
        when ((exception as ApiException).statusCode) {
            LocationSettingsStatusCodes.RESOLUTION_REQUIRED -> {
                try {
                    val rae = exception as ResolvableApiException
                    rae.resolution.let {
                        // Request code 100 is the one onActivityResult waits for to restart the
                        // place lookup.
                        startIntentSenderForResult(it.intentSender, 100, null, 0, 0, 0, null)
                    }
                } catch (sie: Exception) {
                    activity?.toast(getString(R.string.something_went_wrong))
                }
            }

            LocationSettingsStatusCodes.SETTINGS_CHANGE_UNAVAILABLE -> {
                activity?.toast("Location settings are inadequate, and cannot be fixed here. Fix in Settings.")
            }
        }
    }

    private lateinit var placesClient: PlacesClient

    /**
     * The Places SDK is initialised only once per process, but a new client replaces placesClient
     * on every call, and the fetches below use it, so this must run before them.
     */
    private fun startCurrentPlaceRequest() {
        showLoading()
        if (!Places.isInitialized()) {
            Places.initialize(requireContext(), getString(R.string.google_service_api_key))
        }

        // Create a new Places client instance.
        placesClient = Places.createClient(requireContext())

        getCurrentPlaceId()
    }

    /**
     * The permission lint is suppressed since this is reached only through the permission-checked
     * path or its retries.
     */
    @SuppressLint("MissingPermission")
    fun getCurrentPlaceId() {
        // The list of fields to return. Only ids are required.
        val placeFields: MutableList<Place.Field> = mutableListOf(Place.Field.ID)

        // Use the builder to create a FindCurrentPlaceRequest.
        val request: FindCurrentPlaceRequest = FindCurrentPlaceRequest.builder(placeFields).build()

        // Call findCurrentPlace and handle the response.
        placesClient.findCurrentPlace(request)
            .addOnSuccessListener { response: FindCurrentPlaceResponse ->
                getPlaceById(response, 0)
                // A success resets the budget so the next location tap gets the full retry count.
                retryCounter = 15
            }
            .addOnFailureListener { exception ->
                hideLoading()
                exception as ApiException
                // With the counter at 15, status code 8 is retried up to 15 times one second
                // apart; the 16th failure shows an alert and resets the counter.
                if (exception.statusCode == 8) {
                    if (retryCounter > 0) {
                        // The retry is posted on a Handler and is skipped once the view is gone,
                        // since requireView() in later callbacks would throw.
                        Handler().postDelayed({
                            if (view != null) getCurrentPlaceId()
                        },
                            1000)
                        retryCounter--
                        Log.d("retrycount", ": $retryCounter")
                    } else {
                        hideLoading()
                        retryCounter = 15
                        showAlertMessage(exception.message ?: getString(R.string.something_went_wrong))
                    }
                } else {
                    showAlertMessage(exception.message ?: getString(R.string.something_went_wrong))
                }
            }
    }

    private var placeFromIntent: Place? = null

    @SuppressLint("SetTextI18n")
    private fun getPlaceById(response: FindCurrentPlaceResponse?, position: Int) {
        // Only the place at the given index of the likelihood list is used; an empty list or a
        // null response gives a null id, and nothing is fetched and the loading indicator is
        // hidden.
        val placeId = response?.placeLikelihoods?.getOrNull(position)?.place?.id
        // The no-id case ends here with the loader hidden and no place fetched.
        if (placeId == null) hideLoading()
        placeId?.let {

            // Specify the fields to return.
            val placeFields: MutableList<Place.Field> = mutableListOf(Place.Field.LAT_LNG, Place.Field.NAME, Place.Field.ADDRESS)

            // Construct a request object, passing the place ID and fields array.
            val fetchPlaceRequest = FetchPlaceRequest.builder(placeId, placeFields).build()

            placesClient.fetchPlace(fetchPlaceRequest)
                .addOnSuccessListener { fetchResponse: FetchPlaceResponse? ->
                    hideLoading()
                    // Stores the place for submitMeeting; if the address is null, the template
                    // writes the text "null".
                    placeFromIntent = fetchResponse?.place
                    requireView().location.setText("${placeFromIntent?.address}")
                }
                .addOnFailureListener { exception: Exception ->
                    if ((exception as ApiException).statusCode == 9013) {
                        // response is non-null here because a non-null placeId could only come
                        // from a non-null response.
                        if (response!!.placeLikelihoods.size - 1 >= position + 1) {
                            getPlaceById(response, position + 1)
                        } else {
                            hideLoading()
                            showAlertMessage(exception.message ?: getString(R.string.something_went_wrong))
                        }
                    } else {
                        hideLoading()
                        showAlertMessage(exception.message ?: getString(R.string.something_went_wrong))
                    }
                }

        }


    }

    /**
     * Generated code calls this when the user declines the permission request.
     */
    @OnPermissionDenied(Manifest.permission.ACCESS_FINE_LOCATION)
    fun onLocationDenied() {
        activity?.toast(getString(R.string.permission_location_denied))
    }

    /**
     * Generated code calls this when a rationale should be shown before asking again; the request
     * object resumes or abandons the flow.
     */
    @OnShowRationale(Manifest.permission.ACCESS_FINE_LOCATION)
    fun showRationaleForLocation(request: PermissionRequest) {
        showRationaleDialog(R.string.permission_location_rationale, request)
    }

    /**
     * Generated code calls this when the system will no longer show the permission prompt, so only
     * a toast is possible.
     */
    @OnNeverAskAgain(Manifest.permission.ACCESS_FINE_LOCATION)
    fun onLocationNeverAskAgain() {
        activity?.toast(getString(R.string.permission_location_never_ask_again))
    }

    /**
     * Not cancelable, so the dialog can only close through Allow or Deny, and the pending request
     * always gets proceed or cancel.
     */
    private fun showRationaleDialog(@StringRes messageResId: Int, request: PermissionRequest) {
        AlertDialog.Builder(requireContext())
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
            // Matches the code passed to startIntentSenderForResult in the settings resolver.
            100 -> {
                when (resultCode) {
                    RESULT_OK -> {
                        // After the user enables location, the Places lookup restarts one second
                        // later without re-running the settings check.
                        Handler().postDelayed({
                            startCurrentPlaceRequest()
                        },
                            1000)
                    }
                    // Declining the system dialog only shows a toast; the user must tap the
                    // location field again.
                    RESULT_CANCELED -> {
                        activity?.toast(getString(R.string.error_turn_on_location_service))
                    }
                }
            }
        }
    }

    companion object {
        @JvmStatic
        fun newInstance(bundle: Bundle): NewMeetingFragment {
            return NewMeetingFragment().apply {
                arguments = bundle
            }
        }
    }
}
