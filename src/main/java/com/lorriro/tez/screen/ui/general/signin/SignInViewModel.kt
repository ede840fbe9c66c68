/*
 * Runs the OTP request on an IO thread and publishes the outcome on the main thread to one of two
 * LiveData fields: a RemoteStatus on success, or an Error built by ErrorUtil on failure.
 */
package com.lorriro.tez.screen.ui.general.signin

import android.app.Application
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.MutableLiveData
import com.lorriro.tez.data.ErrorUtil
import com.lorriro.tez.data.response.Error
import com.lorriro.tez.data.response.RemoteStatus
import com.lorriro.tez.data.rest.ApiServiceInterface
import com.lorriro.tez.screen.base.BaseViewModel
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.Disposable
import io.reactivex.schedulers.Schedulers

class SignInViewModel(application: Application) : BaseViewModel(application) {

    /**
     * Holds only the latest request's subscription, which onCleared disposes.
     */
    private lateinit var subscription: Disposable

    var requestOtpResponse = MutableLiveData<RemoteStatus>()
    var requestOtpError = MutableLiveData<Error>()

    fun requestOtp(mobileNumber: String) {

        subscription = ApiServiceInterface.create(getApplication<Application>())
            .requestOtp(mobileNumber)
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe({ response ->
                requestOtpResponse.value = response

            }, { error ->
                requestOtpError.value = ErrorUtil(error, localeWrapContext).getError()
            })

    }

    override fun onCleared() {

        // requestOtp may never have run, and reading an uninitialized lateinit would throw.
        if (this::subscription.isInitialized)
            subscription.dispose()

        super.onCleared()
    }

    override fun onDestroy(lifecycleOwner: LifecycleOwner) {
        // Detaches only the given owner's observers; the view model and its values remain.
        requestOtpResponse.removeObservers(lifecycleOwner)
        requestOtpError.removeObservers(lifecycleOwner)
    }
}
