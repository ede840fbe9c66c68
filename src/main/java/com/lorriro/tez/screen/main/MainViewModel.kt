/*
 * Holds the main screen's network calls and exposes their results through LiveData. doLogout, me
 * and versionUpdate each read the saved access token from PrefHelper, run an ApiServiceInterface
 * request on the io scheduler and deliver the result or an ErrorUtil error on the main thread. me
 * also sends the Firebase instance token to the server through updateAppSettings until PrefHelper
 * records that this push succeeded. All requests share one Disposable field, which onCleared
 * disposes.
 */
package com.lorriro.tez.screen.main

import android.app.Application
import android.util.Log
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.MutableLiveData
import com.google.android.gms.tasks.OnCompleteListener
import com.google.firebase.iid.FirebaseInstanceId
import com.google.gson.JsonObject
import com.lorriro.tez.data.ErrorUtil
import com.lorriro.tez.data.response.Error
import com.lorriro.tez.data.response.RemoteStatus
import com.lorriro.tez.data.rest.ApiServiceInterface
import com.lorriro.tez.model.AppSettings
import com.lorriro.tez.model.AppVersionCheck
import com.lorriro.tez.screen.base.BaseViewModel
import com.lorriro.tez.util.PrefHelper
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.Disposable
import io.reactivex.schedulers.Schedulers

class MainViewModel(application: Application) : BaseViewModel(application) {
    var logoutResponse = MutableLiveData<RemoteStatus>()
    var logoutError = MutableLiveData<Error>()

    var versionResponse = MutableLiveData<AppVersionCheck>()
    var versionError = MutableLiveData<Error>()

    var meResponse = MutableLiveData<AppSettings>()

    /**
     * Every request method reassigns this one field, so onCleared disposes whichever subscription
     * was stored last.
     */
    private lateinit var logoutSubscription: Disposable

    /**
     * The ?. lets a missing token reach revokeToken as null. Success posts the RemoteStatus to
     * logoutResponse, and failure posts a localized Error to logoutError.
     */
    fun doLogout() {
        val accessToken = PrefHelper.getToken(getApplication())?.accessToken
        logoutSubscription =
            ApiServiceInterface.create(getApplication()).revokeToken(accessToken)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribeOn(Schedulers.io())
                .subscribe({ result ->
                    logoutResponse.value = result
                }, { error ->
                    logoutError.value = ErrorUtil(error, localeWrapContext).error
                })
    }

    /**
     * Fetches the Firebase instance ID asynchronously and, once that succeeds, sends its token
     * with device_type 2 to updateAppSettings. The saved token-updated flag becomes true on
     * success and false on failure, so me() sends it again on its next call until one attempt
     * succeeds.
     */
    private fun updateAppSettings() {
        val instanceId = FirebaseInstanceId.getInstance()
        instanceId.instanceId.addOnCompleteListener(OnCompleteListener { task ->
            if (!task.isSuccessful) {
                Log.w("updateAppSettings===", "getInstanceId failed", task.exception)
                // A failed instance ID lookup sends nothing and leaves the saved flag unchanged.
                return@OnCompleteListener
            }
            val body = JsonObject()
            body.addProperty("device_type", 2)
            body.addProperty("device_token", task.result?.token)
            val accessToken = PrefHelper.getToken(getApplication())?.accessToken
            logoutSubscription =
                ApiServiceInterface.create(getApplication()).updateAppSettings(accessToken, body)
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribeOn(Schedulers.io())
                    .subscribe({
                        PrefHelper.setTokenUpdatedStatus(getApplication(), true)
                    }, {
                        PrefHelper.setTokenUpdatedStatus(getApplication(), false)
                    })
        })
    }

    fun me() {
        // The !! makes a missing token throw here, before any request starts.
        val accessToken = PrefHelper.getToken(getApplication())?.accessToken!!
        logoutSubscription =
            ApiServiceInterface.create(getApplication()).me(accessToken)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribeOn(Schedulers.io())
                .subscribe({
                    // updateAppSettings only starts its own asynchronous lookup, so the saves
                    // below do not wait for it.
                    if (!PrefHelper.isTokenUpdated(getApplication()))
                        updateAppSettings()
                    // Both fields are forced with !!, so the response must carry user and
                    // appSettings for them to be stored and for meResponse to be set.
                    PrefHelper.setUser(getApplication(), it.user!!.toJsonString())
                    PrefHelper.setAppSettings(getApplication(), it.appSettings!!.toJsonString())
                    meResponse.value = it.appSettings
                }, {
                    // errors are ignored here
                })
    }

    /**
     * Sends a body of the form {"version": mLatestVersionName}, and the result goes to
     * versionResponse or versionError.
     */
    fun versionUpdate(mLatestVersionName: String) {
        val accessToken = PrefHelper.getToken(getApplication())?.accessToken
        val body = JsonObject()
        body.addProperty("version", mLatestVersionName)
        logoutSubscription =
            ApiServiceInterface.create(getApplication()).versionUpdate(accessToken, body)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribeOn(Schedulers.io())
                .subscribe({ result ->
                    versionResponse.value = result
                }, { error ->
                    versionError.value = ErrorUtil(error, localeWrapContext).error
                })
    }

    override fun onCleared() {
        // The check is needed because the lateinit field stays unset when no request was made, and
        // reading it then would throw.
        if (::logoutSubscription.isInitialized) {
            logoutSubscription.dispose()
        }
        super.onCleared()
    }

    override fun onDestroy(lifecycleOwner: LifecycleOwner) {
        // Detaches the given owner from the logout and me LiveData fields.
        logoutResponse.removeObservers(lifecycleOwner)
        logoutError.removeObservers(lifecycleOwner)
        meResponse.removeObservers(lifecycleOwner)
    }
}
