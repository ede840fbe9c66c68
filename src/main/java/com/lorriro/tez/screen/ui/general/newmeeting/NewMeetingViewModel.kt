/*
 * Loads the list of meeting outcomes and submits a meeting for the new-meeting screen, pushing
 * each result or converted error into its own LiveData. Each call builds an API service and passes
 * the stored access token. It runs on the IO scheduler and delivers on the main thread, so
 * observers see values on the UI thread. Only the latest subscription is kept and disposed in
 * onCleared, and onDestroy detaches observers from the given owner.
 */
package com.lorriro.tez.screen.ui.general.newmeeting

import android.app.Application

import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.MutableLiveData

import com.google.gson.JsonObject
import com.lorriro.tez.data.ErrorUtil
import com.lorriro.tez.data.response.Error
import com.lorriro.tez.data.response.RemoteStatus
import com.lorriro.tez.data.rest.ApiServiceInterface
import com.lorriro.tez.model.MeetingOutcome
import com.lorriro.tez.screen.base.BaseViewModel
import com.lorriro.tez.util.PrefHelper

import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.Disposable
import io.reactivex.schedulers.Schedulers

class NewMeetingViewModel(application: Application) : BaseViewModel(application) {
    var outComeResponse = MutableLiveData<List<MeetingOutcome>>()
    var outComeError = MutableLiveData<Error>()
    var submitMeetingResponse = MutableLiveData<RemoteStatus>()
    var submitMeetingError = MutableLiveData<Error>()

    /**
     * Holds the most recent request; it is lateinit because the view model may be cleared before
     * anything was requested.
     */
    private lateinit var subscription: Disposable

    /**
     * Posts only the data field of the response; a missing token or user passes null to the API
     * call.
     */
    fun getMeetingOutCome() {
        subscription = ApiServiceInterface.Factory.create(getApplication())
            .getMeetingOutCome(PrefHelper.getToken(getApplication())?.accessToken, PrefHelper.getUser(getApplication())?.id)
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe(
                { result ->
                    outComeResponse.value = result.data
                },
                { error ->
                    outComeError.value = ErrorUtil(error, localeWrapContext).getError()
                }
            )
    }

    fun sendMeeting(param: JsonObject) {
        subscription = ApiServiceInterface.Factory.create(getApplication())
            .sendMeeting(PrefHelper.getToken(getApplication())?.accessToken, param)
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe(
                { result ->
                    submitMeetingResponse.value = result
                },
                { error ->
                    submitMeetingError.value = ErrorUtil(error, localeWrapContext).getError()
                }
            )
    }

    override fun onCleared() {
        // Guards against clearing before any request started, which would otherwise throw on the
        // uninitialized property.
        if (::subscription.isInitialized) {
            subscription.dispose()
        }
        super.onCleared()
    }

    override fun onDestroy(lifecycleOwner: LifecycleOwner) {
        outComeResponse.removeObservers(lifecycleOwner)
        outComeError.removeObservers(lifecycleOwner)
        submitMeetingResponse.removeObservers(lifecycleOwner)
        submitMeetingError.removeObservers(lifecycleOwner)
    }
}
