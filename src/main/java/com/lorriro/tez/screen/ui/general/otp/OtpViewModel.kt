/*
 * Exchanges a phone number and one-time code for a token, saves it, then uses its access token to
 * load the profile. The profile's user and app settings are saved to preferences, and the user is
 * published. Network work runs on the io scheduler and results arrive on the main thread. A
 * failure at any step becomes an Error on generateTokenError.
 */
package com.lorriro.tez.screen.ui.general.otp

import android.app.Application
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.MutableLiveData
import com.google.gson.JsonObject
import com.lorriro.tez.data.ErrorUtil
import com.lorriro.tez.data.response.Error
import com.lorriro.tez.data.response.User
import com.lorriro.tez.data.rest.ApiServiceInterface
import com.lorriro.tez.screen.base.BaseViewModel
import com.lorriro.tez.util.PrefHelper
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.Disposable
import io.reactivex.schedulers.Schedulers

class OtpViewModel(application: Application) : BaseViewModel(application) {
    var generateTokenResponse = MutableLiveData<User>()
    var generateTokenError = MutableLiveData<Error>()
    /**
     * Holds the latest request chain so onCleared can dispose it.
     */
    private lateinit var subscription: Disposable

    fun generateToken(mobileNumber: String, otp: String) {
        val jsonObject = JsonObject()
        jsonObject.addProperty("phone", mobileNumber)
        jsonObject.addProperty("otp", otp)
        // The request body is a JSON object with "phone" and "otp" properties.
        subscription = ApiServiceInterface.create(getApplication<Application>()).generateToken(jsonObject)
            .subscribeOn(Schedulers.io())
            .flatMap { data ->
                PrefHelper.setToken(getApplication<Application>(), data.toJsonString())
                // The profile call starts only after the token call succeeded and the token was
                // saved; its access token authorizes the call.
                return@flatMap ApiServiceInterface.create(getApplication<Application>()).me(data.accessToken)
            }
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe(
                { data ->
                    PrefHelper.setUser(getApplication<Application>(), data.user!!.toJsonString())
                    PrefHelper.setAppSettings(getApplication<Application>(), data.appSettings!!.toJsonString())
                    generateTokenResponse.value = data.user
                },
                { error ->
                    generateTokenError.value = ErrorUtil(error, localeWrapContext).getError()
                }
            )
    }

    override fun onCleared() {
        // The check is needed because generateToken may never have run, leaving the lateinit field
        // unset.
        if (::subscription.isInitialized) subscription.dispose()
        super.onCleared()
    }

    /**
     * Only detaches the given owner's observers, so a fragment that is recreated can observe
     * again.
     */
    override fun onDestroy(lifecycleOwner: LifecycleOwner) {
        generateTokenResponse.removeObservers(lifecycleOwner)
        generateTokenError.removeObservers(lifecycleOwner)
    }
}
