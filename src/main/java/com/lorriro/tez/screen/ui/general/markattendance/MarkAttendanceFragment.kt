/*
 * Lets the user check in or check out for the day from their current place, and shows today's
 * check-in and check-out times. On view creation it asks the view model for this month's
 * attendance, prepares a location-settings check, fills the date header, wires the buttons and
 * starts observing view-model results. Check-in and check-out share one chain: confirm dialog,
 * fine-location permission through PermissionsDispatcher, settings check, a Places lookup of the
 * most likely place, then a place-details fetch. The last step picks check-in or check-out from
 * the attendanceStatus string stored in PrefHelper. A settings resolution re-enters the chain
 * through onActivityResult with request code 100.
 */
package com.lorriro.tez.screen.ui.general.markattendance

import android.Manifest
import android.annotation.SuppressLint
import android.app.Activity
import android.content.DialogInterface
import android.content.Intent
import android.os.Bundle
import android.os.Handler
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.ImageView
import androidx.annotation.StringRes
import androidx.appcompat.app.AlertDialog
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProviders
import com.google.android.gms.common.api.ApiException
import com.google.android.gms.common.api.CommonStatusCodes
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
import com.google.android.libraries.places.api.net.FindCurrentPlaceResponse
import com.google.android.libraries.places.api.net.PlacesClient
import com.lorriro.tez.R
import com.lorriro.tez.screen.activity.general.ApplyLeaveActivity
import com.lorriro.tez.screen.activity.general.RegularizationActivity
import com.lorriro.tez.screen.base.TezFragment
import com.lorriro.tez.screen.main.MainActivity
import com.lorriro.tez.util.AlertUtil
import com.lorriro.tez.util.DateUtil
import com.lorriro.tez.util.PrefHelper
import com.lorriro.tez.util.toast
import com.lorriro.tez.widget.TezButton
import com.lorriro.tez.widget.TezTextView
import java.util.Arrays
import java.util.Calendar
import permissions.dispatcher.NeedsPermission
import permissions.dispatcher.OnNeverAskAgain
import permissions.dispatcher.OnPermissionDenied
import permissions.dispatcher.OnShowRationale
import permissions.dispatcher.PermissionRequest
import permissions.dispatcher.RuntimePermissions

@RuntimePermissions
class MarkAttendanceFragment : TezFragment(), View.OnClickListener {

    /**
     * Created anew by each startCurrentPlaceRequest, so getCurrentPlaceId and getPlaceById must
     * only run after that call.
     */
    private lateinit var placesClient: PlacesClient
    private lateinit var viewModel: MarkAttendanceViewModel
    private var mSettingsClient: SettingsClient? = null
    private var mLocationSettingsRequest: LocationSettingsRequest? = null
    /**
     * Holds the place from the last successful details fetch. markAttendance reads its
     * coordinates, name and address, so any of them can be passed on as null.
     */
    private var placeFromIntent: Place? = null
    /**
     * Retries left for findCurrentPlace INTERNAL_ERROR failures. With 15, the counter reaches 0
     * after fifteen retries, and the sixteenth failure shows an alert. It goes back to 15 on
     * success or once retries run out.
     */
    var retryCounter = 15

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        return inflater.inflate(R.layout.mark_attendance_fragment, container, false)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // Scoped to this fragment, so the same view model and its LiveData survive configuration
        // changes.
        viewModel = ViewModelProviders.of(this).get(MarkAttendanceViewModel::class.java)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // The year and month are parsed from formatted strings; for example, "MM" yields a
        // two-digit string such as "03", which becomes 3.
        viewModel.getAttendanceDetails(
                DateUtil.formatDate("yyyy").toInt(),
                DateUtil.formatDate("MM").toInt()
        )

        // Must run before any click can reach fetchCurrentPlace, which needs mSettingsClient and
        // mLocationSettingsRequest.
        buildLocationSettingsRequest()

        populateUI()
        registerListeners()
        registerObservables()
    }

    private fun buildLocationSettingsRequest() {
        // The request is only used to ask whether device location settings meet high accuracy; no
        // updates are requested from it here. Intervals are in milliseconds: 10000 normally and at
        // most every 5000.
        val mLocationRequest = LocationRequest.create()

        mLocationRequest?.let {
            it.interval = 10000L
            it.fastestInterval = 5000L
            it.priority = LocationRequest.PRIORITY_HIGH_ACCURACY
        }

        mLocationRequest?.let {
            // activity!! depends on the fragment being attached, which holds during onViewCreated.
            mSettingsClient = LocationServices.getSettingsClient(activity!!)
            val builder = LocationSettingsRequest.Builder()
            builder.addLocationRequest(it)
            mLocationSettingsRequest = builder.build()
        }
    }

    private fun registerObservables() {
        // Both a successful check-in and a successful check-out end the same way: toast the server
        // message and go to MainActivity.
        viewModel.markAttendanceResponse.observe(this, Observer { response ->
            hideLoading()
            activity?.let { toast(it, response.statusMessage) }
            MainActivity.start(activity!!)
        })

        viewModel.markAttendanceError.observe(this, Observer { error ->
            hideLoading()
            showAlertMessage(error.message)
        })

        viewModel.attendanceCheckOutResponse.observe(this, Observer { response ->
            hideLoading()
            activity?.let { toast(it, response.statusMessage) }
            MainActivity.start(activity!!)
        })

        viewModel.attendanceCheckOutError.observe(this, Observer { error ->
            hideLoading()
            showAlertMessage(error.message)
        })

        viewModel.attendanceResponse.observe(this, Observer { response ->
            hideLoading()
            // Each entry's check_in is cut to "yyyy-MM-dd" so it can be compared as a string with
            // today in the same pattern. If several entries fall on today, the last one's times
            // stay on screen.
            for ((index, item) in response.attendance.withIndex()) {
                val date = DateUtil.convertedDate("yyyy-MM-dd HH:mm:ss", "yyyy-MM-dd", item.check_in)
                if (date == DateUtil.formatDate(Calendar.getInstance(), "yyyy-MM-dd") && item.check_in != null) {
                    view!!.findViewById<TezTextView>(R.id.checkInTime).text = getString(R.string.label_checkInTime, DateUtil.convertedDate("yyyy-MM-dd HH:mm:ss", "dd-MM-yyyy HH:mm:ss", item.check_in))
                    // The check-out line is only filled when the entry has a check_out value, so
                    // it stays blank after a check-in alone.
                    item.check_out?.let {
                        view!!.findViewById<TezTextView>(R.id.checkOutTime).text = getString(R.string.label_checkOutTime, DateUtil.convertedDate("yyyy-MM-dd HH:mm:ss", "dd-MM-yyyy HH:mm:ss", item.check_out))
                    }
                }
            }
        })

        viewModel.attendanceError.observe(this, Observer { error ->
            hideLoading()
            showAlertMessage(error.message)
        })
    }

    /**
     * All seven buttons share the onClick of this fragment, which dispatches on view id.
     */
    private fun registerListeners() {
        view!!.findViewById<TezButton>(R.id.actionApplyLeave).setOnClickListener(this)
        view!!.findViewById<TezButton>(R.id.actionSkip).setOnClickListener(this)
        view!!.findViewById<ImageView>(R.id.iconMark).setOnClickListener(this)
        view!!.findViewById<TezButton>(R.id.actionCheckOut).setOnClickListener(this)
        view!!.findViewById<TezButton>(R.id.actionApplyLeaveCheckOut).setOnClickListener(this)
        view!!.findViewById<TezButton>(R.id.actionRegularization).setOnClickListener(this)
        view!!.findViewById<TezButton>(R.id.actionRegularizationCheckIn).setOnClickListener(this)
    }

    private fun populateUI() {
        view!!.findViewById<TezTextView>(R.id.month).text = DateUtil.formatDate("MMM")
        view!!.findViewById<TezTextView>(R.id.dayOfMonth).text = DateUtil.formatDate("dd")
        view!!.findViewById<TezTextView>(R.id.dayOfWeek).text = DateUtil.formatDate("EEEE")
        view!!.findViewById<TezTextView>(R.id.year).text = DateUtil.formatDate("yyyy")

        // The stored user flag is a string, and only the exact value "true" reveals the check-out
        // layout.
        val currentUser = PrefHelper.getUser(context!!)

        if (currentUser?.attendanceStatus == "true") {
            showAttendanceStatusLayout()
        }
    }

    override fun onClick(view: View?) {
        when (view?.id) {
            R.id.actionCheckOut -> {
                val currentUser = PrefHelper.getUser(context!!)

                // A stored checkoutStatus of "true" blocks a second check-out with a toast before
                // any dialog or location work.
                if (currentUser?.checkoutStatus == "true") {
                    activity?.let {
                        toast(it, getString(R.string.info_duplicate_checkout))
                    }
                } else {
                    attendanceCheckOut()
                }
            }

            R.id.actionApplyLeaveCheckOut,
            R.id.actionApplyLeave -> {
                ApplyLeaveActivity.start(activity!!)
            }

            R.id.actionSkip -> {
                MainActivity.start(activity!!)
            }

            R.id.actionRegularization,
            R.id.actionRegularizationCheckIn -> {
                RegularizationActivity.start(activity!!)
            }

            R.id.iconMark -> {
                markAttendanceConfirmation()
            }
        }
    }

    /**
     * Only confirms; the OK button starts the same permission-checked location chain as check-in.
     * markAttendance decides later that this becomes a check-out.
     */
    private fun attendanceCheckOut() {
        AlertUtil(context!!).showAlert(
                message = getString(R.string.info_attendance_checkout),

                positiveButton = object : AlertUtil.PositiveButton(getString(R.string.common_ok)) {
                    override fun onClick(dialog: DialogInterface, which: Int) {
                        // Calls the PermissionsDispatcher wrapper, not fetchCurrentPlace directly.
                        // The fragment then asks for ACCESS_FINE_LOCATION first, or shows the
                        // rationale, denial or never-ask-again handlers.
                        fetchCurrentPlaceWithPermissionCheck()
                    }
                },

                negativeButton = object : AlertUtil.NegativeButton(getString(R.string.common_cancel)) {
                    override fun onClick(dialog: DialogInterface, which: Int) {
                        // do nothing
                    }
                },

                true
        )
    }

    private fun markAttendanceConfirmation() {
        AlertUtil(context!!).showAlert(
                message = getString(R.string.info_attendance_submit, DateUtil.convertedDate("yyyy-MM-dd HH:mm:ss", "dd-MM-yyyy HH:mm:ss", getCurrentDate())),

                positiveButton = object : AlertUtil.PositiveButton(getString(R.string.common_ok)) {
                    override fun onClick(dialog: DialogInterface, which: Int) {
                        fetchCurrentPlaceWithPermissionCheck()
                    }
                },

                negativeButton = object : AlertUtil.NegativeButton(getString(R.string.common_cancel)) {
                    override fun onClick(dialog: DialogInterface, which: Int) {
                        // do nothing
                    }
                },

                true
        )
    }

    /**
     * Reached only after a place-details fetch succeeds. The loading shown here stays until one of
     * the view-model observers hides it.
     */
    private fun markAttendance() {
        showLoading()

        val currentUser = PrefHelper.getUser(context!!)

        // Check-out sends only coordinates and address, while check-in also sends the current
        // timestamp and place name.
        if (currentUser?.attendanceStatus == "true") {
            viewModel.attendanceCheckOut(placeFromIntent?.latLng, placeFromIntent?.address)
        } else {
            viewModel.markAttendance(getCurrentDate(), placeFromIntent?.latLng, placeFromIntent?.name, placeFromIntent?.address)
        }
    }

    private fun getCurrentDate(): String {
        return DateUtil.formatDate(Calendar.getInstance(), "yyyy-MM-dd HH:mm:ss")
    }

    private fun showAttendanceStatusLayout() {
        view!!.findViewById<View>(R.id.bgStatusNotifier).visibility = View.VISIBLE
        view!!.findViewById<TezTextView>(R.id.statusNotifier).visibility = View.VISIBLE
        view!!.findViewById<View>(R.id.bgStatusNotifier1).visibility = View.VISIBLE
        view!!.findViewById<ImageView>(R.id.smileEmoji).visibility = View.VISIBLE
        view!!.findViewById<TezButton>(R.id.actionCheckOut).visibility = View.VISIBLE
        view!!.findViewById<TezButton>(R.id.actionApplyLeaveCheckOut).visibility = View.VISIBLE
        view!!.findViewById<FrameLayout>(R.id.bgAttendanceStatus).visibility = View.VISIBLE
        view!!.findViewById<TezButton>(R.id.actionRegularization).visibility = View.VISIBLE
    }

    override fun onDestroy() {
        super.onDestroy()

        // Guards against onDestroy running before onCreate assigned the view model, which would
        // otherwise throw on the lateinit access.
        if (::viewModel.isInitialized) {
            viewModel.onDestroy(this@MarkAttendanceFragment)
        }
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<String>,
                                            grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        // Passes the result to PermissionsDispatcher, which then calls fetchCurrentPlace,
        // onLocationDenied or onLocationNeverAskAgain.
        onRequestPermissionsResult(requestCode, grantResults)
    }

    @NeedsPermission(Manifest.permission.ACCESS_FINE_LOCATION)
    fun fetchCurrentPlace() {
        // If the settings check succeeds, the Places lookup starts at once. Otherwise the failure
        // goes to resolveLocationProviderAccessRequestFailure, which may prompt the user to change
        // settings.
        mSettingsClient?.let { it ->
            it.checkLocationSettings(mLocationSettingsRequest)?.let {
                it.addOnSuccessListener {
                    startCurrentPlaceRequest()
                }?.addOnFailureListener {
                    resolveLocationProviderAccessRequestFailure(it)
                }
            }
        }
    }

    private fun resolveLocationProviderAccessRequestFailure(exception: Exception?) {
        // Only two status codes are handled; any other status ends the chain without a message.
        when ((exception as ApiException).statusCode) {
            LocationSettingsStatusCodes.RESOLUTION_REQUIRED -> {
                try {
                    (exception as ResolvableApiException).resolution.let {
                        // Started from the fragment so the answer arrives in this fragment's
                        // onActivityResult under request code 100.
                        startIntentSenderForResult(it.intentSender, 100, null, 0, 0, 0, null)
                    }
                } catch (err: Exception) {
                    activity?.let {
                        toast(it, getString(R.string.something_went_wrong))
                    }
                }
            }
            LocationSettingsStatusCodes.SETTINGS_CHANGE_UNAVAILABLE -> {
                activity?.let {
                    toast(it, "Location settings are inadequate, and cannot be fixed here. Fix in Settings.")
                }
            }
        }
    }

    private fun startCurrentPlaceRequest() {
        showLoading()

        // Places is set up once per process with the API key from resources, and later calls reuse
        // it.
        if (!Places.isInitialized()) {
            Places.initialize(context!!, getString(R.string.google_service_api_key))
        }

        placesClient = Places.createClient(context!!)
        getCurrentPlaceId()
    }

    @SuppressLint("MissingPermission")
    internal fun getCurrentPlaceId() {
        // Only the ID is asked for here, and getPlaceById then fetches coordinates, name and
        // address for one candidate.
        val placeFields: List<Place.Field> = listOf(Place.Field.ID)
        val request: FindCurrentPlaceRequest = FindCurrentPlaceRequest.builder(placeFields).build()

        val placeResponse = placesClient.findCurrentPlace(request)

        // The search always begins at the most likely place, index 0.
        placeResponse.addOnSuccessListener { response ->
            getPlaceById(response, 0)
            retryCounter = 15
        }.addOnFailureListener { exception ->
            hideLoading()
            // Only INTERNAL_ERROR is retried, once per second while retries remain. Any other
            // failure shows its message at once.
            if ((exception as ApiException).statusCode
                    == CommonStatusCodes.INTERNAL_ERROR) {
                if (retryCounter>0) {
                    // Runs on a Handler for the current thread; the retry is skipped if the
                    // fragment is no longer added, and getCurrentPlaceId uses placesClient from
                    // the last startCurrentPlaceRequest.
                    Handler().postDelayed({
                        if (isAdded) getCurrentPlaceId()
                    }, 1000)
                    retryCounter--
                    Log.d("retrycount",": "+retryCounter)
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

    @SuppressLint("SetTextI18n")
    private fun getPlaceById(findCurrentPlaceResponse: FindCurrentPlaceResponse?, currentPlacePosition: Int) {
        // getOrNull keeps an empty or short likelihood list from throwing. With no ID, no fetch is
        // made and markAttendance is not reached.
        val placeId = findCurrentPlaceResponse?.placeLikelihoods?.getOrNull(currentPlacePosition)?.place?.id

        placeId?.let { _placeId ->
            val placeFields = Arrays.asList(Place.Field.LAT_LNG, Place.Field.NAME, Place.Field.ADDRESS)
            val request = FetchPlaceRequest.builder(_placeId, placeFields).build()

            placesClient.fetchPlace(request).addOnSuccessListener { response ->
                placeFromIntent = response?.place
                markAttendance()
            }.addOnFailureListener { exception ->
                if ((exception as ApiException).statusCode == 9013) { // on this status, try the next likely place
                    // Moves to the next candidate only if one exists. With three likelihoods,
                    // position 1 tries index 2, but position 2 gives 3 <= 2, which is false, so
                    // the alert is shown.
                    if ((currentPlacePosition + 1) <= (findCurrentPlaceResponse!!.placeLikelihoods.count() - 1)) { // index starts from 0
                        getPlaceById(findCurrentPlaceResponse, currentPlacePosition + 1)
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

    @OnPermissionDenied(Manifest.permission.ACCESS_FINE_LOCATION)
    fun onLocationDenied() {
        activity?.let {
            toast(it, getString(R.string.permission_location_denied))
        }
    }

    /**
     * The dialog can't be dismissed, so the user must choose. Allow re-issues the permission
     * request, and deny leads to onLocationDenied.
     */
    @OnShowRationale(Manifest.permission.ACCESS_FINE_LOCATION)
    fun showRationaleForLocation(request: PermissionRequest) {
        showRationaleDialog(R.string.permission_location_rationale, request)
    }

    @OnNeverAskAgain(Manifest.permission.ACCESS_FINE_LOCATION)
    fun onLocationNeverAskAgain() {
        activity?.let {
            toast(it, getString(R.string.permission_location_never_ask_again))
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
            // Answers the resolution dialog started from
            // resolveLocationProviderAccessRequestFailure. If the user accepted, the Places lookup
            // restarts after a one-second delay, skipping the settings check this time.
            100 -> when (resultCode) {
                Activity.RESULT_OK -> {
                    Handler().postDelayed({ startCurrentPlaceRequest() }, 1000)
                }

                Activity.RESULT_CANCELED -> {
                    activity?.let {
                        toast(it, getString(R.string.error_turn_on_location_service))
                    }
                }
            }
        }
    }

    companion object {
        /**
         * Takes no arguments; everything the fragment needs comes from PrefHelper, DateUtil and
         * its view model.
         */
        fun newInstance() = MarkAttendanceFragment()
    }

}
