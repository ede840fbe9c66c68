/*
 * Sends attendance check-in and check-out, and loads a month's attendance records, through the
 * REST API. Each result or parsed error goes to its own LiveData pair for the screen to observe.
 * Each call reads the saved user and access token from preferences, runs on the io scheduler and
 * delivers on the main thread. All three calls store their Disposable in one field, so onCleared
 * disposes only the request started most recently.
 */
package com.lorriro.tez.screen.ui.general.markattendance

import android.app.Application

import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.MutableLiveData

import com.google.android.gms.maps.model.LatLng
import com.google.gson.JsonObject
import com.lorriro.tez.data.ErrorUtil
import com.lorriro.tez.data.response.Error
import com.lorriro.tez.data.rest.ApiServiceInterface
import com.lorriro.tez.model.Attendance
import com.lorriro.tez.model.MarkAttendance
import com.lorriro.tez.screen.base.BaseViewModel
import com.lorriro.tez.util.PrefHelper

import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.Disposable
import io.reactivex.schedulers.Schedulers

class MarkAttendanceViewModel(application: Application) : BaseViewModel(application) {
    var markAttendanceResponse = MutableLiveData<MarkAttendance>()
    var markAttendanceError = MutableLiveData<Error>()

    var attendanceCheckOutResponse = MutableLiveData<MarkAttendance>()
    var attendanceCheckOutError = MutableLiveData<Error>()

    var attendanceResponse = MutableLiveData<Attendance>()
    var attendanceError = MutableLiveData<Error>()


    /**
     * lateinit and assigned only when a request starts, hence the isInitialized check in
     * onCleared.
     */
    private lateinit var subscription: Disposable

    fun markAttendance(date: String, location: LatLng?, place: String?, address: String?) {
        val jsonObject = JsonObject()
        val user = PrefHelper.getUser(getApplication())
        // A missing saved user or location gives null here, which Gson's addProperty stores as
        // JSON null rather than dropping the key.
        jsonObject.addProperty("user_id", user?.id)
        jsonObject.addProperty("date", date)
        jsonObject.addProperty("placeName", place)
        // The address text goes under the location key, while the coordinates are sent separately
        // as latitude and longitude.
        jsonObject.addProperty("location", address)
        jsonObject.addProperty("latitude", location?.latitude)
        jsonObject.addProperty("longitude", location?.longitude)
        // With no saved token, null is passed as the access token.
        val token = PrefHelper.getToken(getApplication())
        subscription = ApiServiceInterface.create(getApplication())
                .markAttendance(token?.accessToken, jsonObject)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(
                        { markAttendance ->
                            markAttendanceResponse.value = markAttendance
                        },
                        { e ->
                            run {
                                // The throwable is wrapped in ErrorUtil with a locale-wrapped
                                // context and its error is posted; failures never reach
                                // markAttendanceResponse.
                                val responseError = ErrorUtil(e, getLocaleWrapContext())
                                markAttendanceError.value = responseError.error
                            }
                        }
                )
    }

    /**
     * Same flow as markAttendance but sends no date or address, and its results go to the
     * check-out LiveData pair.
     */
    fun attendanceCheckOut(location: LatLng?, place: String?) {
        val jsonObject = JsonObject()
        val user = PrefHelper.getUser(getApplication())
        jsonObject.addProperty("user_id", user?.id)
        jsonObject.addProperty("latitude", location?.latitude)
        jsonObject.addProperty("longitude", location?.longitude)
        jsonObject.addProperty("placeName", place)
        val token = PrefHelper.getToken(getApplication())
        subscription = ApiServiceInterface.create(getApplication())
            .attendanceCheckOut(token?.accessToken, jsonObject)
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe(
                { markAttendance ->
                    attendanceCheckOutResponse.value = markAttendance
                },
                { e ->
                    run {
                        val responseError = ErrorUtil(e, getLocaleWrapContext())
                        attendanceCheckOutError.value = responseError.error
                    }
                }
            )
    }

    /**
     * Loads one month's records for the saved user; the token and user id are passed as null when
     * nothing is saved.
     */
    fun getAttendanceDetails(year: Int, month: Int) {
        val token = PrefHelper.getToken(getApplication())?.accessToken
        val user = PrefHelper.getUser(getApplication())?.id
        subscription = ApiServiceInterface.create(getApplication())
                .getAttendanceDetails(token, user, year, month)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(
                        { response ->
                            attendanceResponse.value = response
                        },
                        { e ->
                            run {
                                val responseError = ErrorUtil(e, getLocaleWrapContext())
                                attendanceError.value = responseError.error
                            }
                        }
                )
    }

    override fun onCleared() {
        // The check avoids an UninitializedPropertyAccessException when no request was ever made.
        if (::subscription.isInitialized) subscription.dispose()
        super.onCleared()
    }

    /**
     * Removes only the check-in observers for this owner; the check-out and attendance-detail
     * LiveData keep theirs.
     */
    override fun onDestroy(lifecycleOwner: LifecycleOwner) {
        markAttendanceResponse.removeObservers(lifecycleOwner)
        markAttendanceError.removeObservers(lifecycleOwner)
    }
}
