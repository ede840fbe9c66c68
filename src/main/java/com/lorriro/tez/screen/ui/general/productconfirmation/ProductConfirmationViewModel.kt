/*
 * Submits an order with the stored access token and reports the result through two LiveData
 * fields, one for the returned status and one for an error built by ErrorUtil. The request runs on
 * the IO scheduler and delivers on the main thread, so observers are updated on the UI thread.
 * onCleared disposes the held subscription, and onDestroy removes the observers owned by the given
 * lifecycle owner.
 */
package com.lorriro.tez.screen.ui.general.productconfirmation

import android.app.Application
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.MutableLiveData
import com.lorriro.tez.data.ErrorUtil
import com.lorriro.tez.data.response.RemoteStatus
import com.lorriro.tez.data.rest.ApiServiceInterface
import com.lorriro.tez.model.CreateOrderRequest
import com.lorriro.tez.screen.base.BaseViewModel
import com.lorriro.tez.util.PrefHelper
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.Disposable
import io.reactivex.schedulers.Schedulers

class ProductConfirmationViewModel(application: Application) : BaseViewModel(application) {

    private lateinit var subscription: Disposable
    var createOrderResponse: MutableLiveData<RemoteStatus?> = MutableLiveData()
    var createOrderError: MutableLiveData<com.lorriro.tez.data.response.Error> = MutableLiveData()

    fun submitOrder(param: CreateOrderRequest) {
        subscription = ApiServiceInterface.create(getApplication())
            .submitOrder(PrefHelper.getToken(getApplication())?.accessToken, param)
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe({ status ->
                createOrderResponse.value = status
            }, { throwable ->
                createOrderError.value = ErrorUtil(throwable, localeWrapContext).error
            })
    }

    override fun onCleared() {
        // The isInitialized check covers a view model that is cleared before any order was
        // submitted, since reading an unset lateinit property throws.
        if (::subscription.isInitialized) subscription.dispose()
        super.onCleared()
    }

    override fun onDestroy(lifecycleOwner: LifecycleOwner) {
        createOrderResponse.removeObservers(lifecycleOwner)
        createOrderError.removeObservers(lifecycleOwner)
    }

}
