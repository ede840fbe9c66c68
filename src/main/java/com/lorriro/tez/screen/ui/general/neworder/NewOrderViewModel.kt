/*
 * Loads product groups, products for a division, and product search results from the REST API, and
 * hands each outcome to the screen through LiveData. Every request reads the access token and user
 * id from PrefHelper, runs on the IO scheduler and delivers on the main thread. A success writes
 * result.data to the response LiveData, and a failure writes an ErrorUtil-mapped Error to the
 * matching error LiveData. Search responses are filtered by a request counter so that only the
 * latest search publishes. onDestroy detaches one owner's observers, and onCleared disposes the
 * held subscription.
 */
package com.lorriro.tez.screen.ui.general.neworder

import android.app.Application

import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.MutableLiveData

import com.lorriro.tez.data.ErrorUtil
import com.lorriro.tez.data.response.Error
import com.lorriro.tez.data.response.ResultSet
import com.lorriro.tez.data.rest.ApiServiceInterface
import com.lorriro.tez.model.ProductGroupItem
import com.lorriro.tez.model.ProductSubCategory
import com.lorriro.tez.screen.base.BaseViewModel
import com.lorriro.tez.util.PrefHelper

import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.Disposable
import io.reactivex.functions.Consumer
import io.reactivex.schedulers.Schedulers

class NewOrderViewModel(application: Application) :
    BaseViewModel(application) {

    /**
     * Each fetch assigns its own request here, so it refers to whichever request was started last.
     */
    private lateinit var subscription: Disposable

    /**
     * Raised once per search call and compared in that call's callbacks, so only the newest search
     * may publish.
     */
    private var searchRequestId = 0

    /**
     * Success and error LiveData come in pairs, one pair per request method; observers should
     * watch both.
     */
    var productCategoryResponse = MutableLiveData<List<ProductGroupItem>>()
    var productCategoryError = MutableLiveData<Error>()
    var productResponse = MutableLiveData<List<ProductSubCategory>>()
    var productError = MutableLiveData<Error>()

    var prodSearchData = MutableLiveData<List<ProductSubCategory>>()
    var prodSearchDataError = MutableLiveData<Error>()

    fun getProductsGroup() {
        // Either value can be null when nothing is saved in preferences; it is passed to the API
        // unchanged.
        val token = PrefHelper.getToken(getApplication())?.accessToken
        val userId = PrefHelper.getUser(getApplication())?.id
        subscription =
            ApiServiceInterface.create(getApplication()).getProductsGroup(token, userId)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(
                    { result ->
                        productCategoryResponse.value = result.data
                    },
                    { error ->
                        productCategoryError.value = ErrorUtil(error, localeWrapContext).error
                    }
                )
    }

    fun getProducts(divId: Int?, searchQuery: String?) {
        val token = PrefHelper.getToken(getApplication())?.accessToken
        val userId = PrefHelper.getUser(getApplication())?.id
        subscription =
            ApiServiceInterface.create(getApplication()).getProducts(token, userId, divId, searchQuery)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(
                    { result ->
                        productResponse.value = result.data
                    },
                    { error ->
                        productError.value = ErrorUtil(error, localeWrapContext).error
                    }
                )
    }

    fun searchAllProducts(searchQuery: String?) {
        // Pre-increment makes the captured id equal the counter right away; the first search gets
        // id 1.
        val requestId = ++searchRequestId
        val token = PrefHelper.getToken(getApplication())?.accessToken
        val userId = PrefHelper.getUser(getApplication())?.id
        subscription =
            ApiServiceInterface.create(getApplication()).searchAllProducts(token, userId, searchQuery)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(
                    { result ->
                        if (requestId == searchRequestId) prodSearchData.value = result.data
                    },
                    { error ->
                        if (requestId == searchRequestId) prodSearchDataError.value = ErrorUtil(error, localeWrapContext).error
                    }
                )
    }

    /**
     * Removes every observer the given owner holds on all six LiveData.
     */
    override fun onDestroy(lifecycleOwner: LifecycleOwner) {
        productCategoryResponse.removeObservers(lifecycleOwner)
        productCategoryError.removeObservers(lifecycleOwner)
        productResponse.removeObservers(lifecycleOwner)
        productError.removeObservers(lifecycleOwner)
        prodSearchData.removeObservers(lifecycleOwner)
        prodSearchDataError.removeObservers(lifecycleOwner)
    }

    override fun onCleared() {
        // The check is needed when no fetch ever ran, since reading an unset lateinit property
        // throws.
        if (this::subscription.isInitialized)
            subscription.dispose()
        super.onCleared()
    }

}
