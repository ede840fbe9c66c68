/*
 * Fetches product details for a serial number on a background thread and publishes either the
 * result or a mapped error through two LiveData fields that a screen observes. getProductInfo
 * reads the access token and user id from preferences, starts the request and stores its
 * subscription, which onCleared disposes when the view model is discarded.
 */
package com.lorriro.tez.screen.ui.general.productdatacollection

import android.app.Application
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.MutableLiveData
import com.lorriro.tez.data.ErrorUtil
import com.lorriro.tez.data.response.Error
import com.lorriro.tez.data.rest.ApiServiceInterface
import com.lorriro.tez.model.ProductListItem
import com.lorriro.tez.screen.base.BaseViewModel
import com.lorriro.tez.util.PrefHelper
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.Disposable
import io.reactivex.schedulers.Schedulers

class ProductDataCollectionViewModel(application: Application) : BaseViewModel(application) {
    private lateinit var subscription: Disposable

    var productResponse: MutableLiveData<ProductListItem> = MutableLiveData()
    var productError:MutableLiveData<Error> = MutableLiveData()

    fun getProductInfo(serialNumber: String?) {
        val token = PrefHelper.getToken(getApplication())?.accessToken
        val tezNo = PrefHelper.getUser(getApplication())?.id
        // Each call overwrites the stored subscription, so only the most recent request is
        // disposed in onCleared.
        subscription = ApiServiceInterface.create(getApplication()).getProductInfo(token, tezNo, serialNumber)
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe({
                productResponse.value = it
            }, {
                productError.value = ErrorUtil(it,getLocaleWrapContext()).getError()
            })
    }

    override fun onDestroy(lifecycleOwner: LifecycleOwner) {
         productResponse.removeObservers(lifecycleOwner);
         productError.removeObservers(lifecycleOwner);
     }

    override fun onCleared() {
        // The subscription is lateinit and only set once getProductInfo runs, so reading it before
        // then would throw.
        if (::subscription.isInitialized) {
            subscription.dispose()
        }
        super.onCleared()
    }
}
