/*
 * Fetches sales locations for the stored user and exposes the outcome through two LiveData fields,
 * one holding the list and one holding an error mapped by ErrorUtil. Each getSalesLocations call
 * runs the request on the IO scheduler and writes its outcome on the main thread. onCleared
 * disposes the held subscription, and onDestroy detaches the observers of a given owner.
 */
package com.lorriro.tez.screen.ui.general.picksaleslocation

import android.app.Application
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.MutableLiveData
import com.lorriro.tez.data.ErrorUtil
import com.lorriro.tez.data.rest.ApiServiceInterface
import com.lorriro.tez.model.LocationItem
import com.lorriro.tez.screen.base.BaseViewModel
import com.lorriro.tez.util.PrefHelper
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.Disposable
import io.reactivex.schedulers.Schedulers

class PickSalesLocationViewModel(application: Application) : BaseViewModel(application) {

    private lateinit var subscription: Disposable
    var salesLocationResponse: MutableLiveData<MutableList<LocationItem>> = MutableLiveData()
    var salesLocationError: MutableLiveData<com.lorriro.tez.data.response.Error> = MutableLiveData()

    /**
     * The token and user id are read on each call and are null when nothing is stored; they are
     * passed on unchanged, and so is a null query.
     */
    fun getSalesLocations(query: String?) {
        val accessToken = PrefHelper.getToken(getApplication())?.accessToken
        val userId = PrefHelper.getUser(getApplication())?.id

        subscription = ApiServiceInterface.create(getApplication())
            .getSalesLocations(accessToken, userId, query)
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe({ resultSet ->
                salesLocationResponse.value = resultSet.data?.toMutableList()
            }, { throwable ->
                salesLocationError.value = ErrorUtil(throwable, localeWrapContext).error
            })
    }

    override fun onCleared() {
        if (::subscription.isInitialized) subscription.dispose()
        super.onCleared()
    }

    override fun onDestroy(lifecycleOwner: LifecycleOwner) {
        salesLocationResponse.removeObservers(lifecycleOwner)
        salesLocationError.removeObservers(lifecycleOwner)
    }

}
