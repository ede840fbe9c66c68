/*
 * Builds and submits a regularization request, then posts the server's RemoteStatus or a mapped
 * Error through LiveData. applyRegularization picks the fields for a Gson JsonObject by comparing
 * the chosen option with two localized strings. It then adds the stored user id and token and
 * sends the request on an IO thread, with results delivered on the main thread. onCleared disposes
 * the single stored Disposable, and onDestroy removes a given owner's observers.
 */
package com.lorriro.tez.screen.ui.general.regularization

import android.app.Application

import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.MutableLiveData

import com.google.gson.JsonObject
import com.lorriro.tez.R
import com.lorriro.tez.data.ErrorUtil
import com.lorriro.tez.data.response.Error
import com.lorriro.tez.data.response.RemoteStatus
import com.lorriro.tez.data.rest.ApiServiceInterface
import com.lorriro.tez.screen.base.BaseViewModel
import com.lorriro.tez.util.PrefHelper

import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.Disposable
import io.reactivex.schedulers.Schedulers

class RegularizationViewModel(application: Application)
    : BaseViewModel(application) {
    /**
     * Each call to applyRegularization overwrites this handle, so onCleared disposes only the
     * latest request.
     */
    private var subscription: Disposable? = null

    var applyRegularizationResponse: MutableLiveData<RemoteStatus> = MutableLiveData()

    var applyRegularizationError: MutableLiveData<Error> =
        MutableLiveData()


    /**
     * Not every argument is used: the week-off option reads only weekOffDate and reason, the
     * holiday option ignores both times and weekOffDate, and any other option ignores weekOffDate.
     */
    fun applyRegularization(date: String, endDate: String,
                            startTime: String, endTime: String,
                            typeofLeave: String,reason: String,weekOffDate: String) {

        var applyRegularization = JsonObject()
        // The match is against localeWrapContext strings, so typeofLeave must be the label text in
        // that same locale, and that text is then sent as option_type. Example: week off with
        // weekOffDate d sends date = d and to_date = d, and the start and end times are ignored.
        if (typeofLeave == localeWrapContext.getString(R.string.regular_type_week_off)) {
            // When no user is stored the id is null, which Gson adds as a JSON null.
            applyRegularization.addProperty(
                "user_id", PrefHelper.getUser(getApplication())?.id)
            applyRegularization.addProperty("date", weekOffDate)
            applyRegularization.addProperty("to_date", weekOffDate)
            applyRegularization.addProperty("option_type", typeofLeave)
            applyRegularization.addProperty("reason", reason)
        } else if (typeofLeave == localeWrapContext.getString(R.string.regular_type_holiday)) {
            applyRegularization.addProperty(
                "user_id", PrefHelper.getUser(getApplication())?.id)
            applyRegularization.addProperty("date", date)
            applyRegularization.addProperty("to_date", endDate)
            applyRegularization.addProperty("option_type", typeofLeave)
            applyRegularization.addProperty("reason", reason)
        } else {
            applyRegularization.addProperty(
                "user_id", PrefHelper.getUser(getApplication())?.id)
            applyRegularization.addProperty("date", date)
            applyRegularization.addProperty("to_date", endDate)
            applyRegularization.addProperty("session_from", startTime)
            applyRegularization.addProperty("session_to", endTime)
            applyRegularization.addProperty("option_type", typeofLeave)
            applyRegularization.addProperty("reason", reason)
        }



        val asi = ApiServiceInterface.create(getApplication())
        // A null token is passed on as is, with no check in this method.
        val authorization = PrefHelper.getToken(getApplication())?.accessToken
        subscription =
            asi.applyRegularization(
                authorization,
                applyRegularization
            )
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(
                    { result ->
                        applyRegularizationResponse.value = result
                    },
                    { error ->
                        applyRegularizationError.value =
                            ErrorUtil(
                                error, localeWrapContext
                            ).getError()
                    }
                )
    }



    override fun onCleared() {
        if (subscription != null) {
            subscription?.dispose()
        }
        super.onCleared()
    }

    /**
     * Only removes observers for this owner, so both LiveData fields keep their last values.
     */
    override fun onDestroy(lifecycleOwner: LifecycleOwner) {
        applyRegularizationResponse.removeObservers(lifecycleOwner)
        applyRegularizationError.removeObservers(lifecycleOwner)
    }
}
