/*
 * Loads one page of dealers or influencers for the signed-in user from the REST API and publishes
 * the result through LiveData. Both fetches read the stored token and user id, run the call on the
 * io scheduler and deliver on the main thread. They share one subscription field and one error
 * LiveData. The last request is disposed when the view model is cleared.
 */
package com.lorriro.tez.screen.ui.general.pickcustomer

import android.app.Application

import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.MutableLiveData

import com.lorriro.tez.data.ErrorUtil
import com.lorriro.tez.data.response.Error
import com.lorriro.tez.data.rest.ApiServiceInterface
import com.lorriro.tez.model.CustomerItem
import com.lorriro.tez.model.InfluencerCustomerItem
import com.lorriro.tez.screen.base.BaseViewModel
import com.lorriro.tez.util.PrefHelper

import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.Disposable
import io.reactivex.schedulers.Schedulers

class PickCustomerViewModel(application: Application) : BaseViewModel(application) {

    /**
     * Each fetch disposes the earlier request and keeps its own, so only the latest one delivers.
     */
    lateinit var subscription: Disposable
    /**
     * Set with the page of customers on success; failures go to customerError instead.
     */
    var customerResponse = MutableLiveData<List<CustomerItem>>()

    /**
     * Shared by both fetches, so an observer cannot tell which request failed.
     */
    var customerError = MutableLiveData<Error>()

    var influencerResponse = MutableLiveData<List<InfluencerCustomerItem>>()

    companion object {
        // Page size sent as the last argument of both API calls.
        const val COUNT_PER_PAGE = 10
    }

    fun getCustomers(pageIndex: Int, searchQuery: String, type: Int) {
        // Because both fetches share this field, disposing here also cancels a pending
        // getInfluencers call.
        if (::subscription.isInitialized) subscription.dispose()
        // The token and user id become null when no preference is stored, and are passed on as
        // they are.
        subscription = ApiServiceInterface.create(getApplication() )
            .getDealers(
                PrefHelper.getToken(getApplication())?.accessToken,
                PrefHelper.getUser(getApplication())?.id,
                searchQuery,
                type,
                pageIndex,
                COUNT_PER_PAGE
            )
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe({ result ->
                customerResponse.value = result.data
            }, { error ->
                customerError.value = ErrorUtil(error, localeWrapContext).error
            })
    }

    /**
     * Follows the same flow as getCustomers without the type filter, but success goes to
     * influencerResponse.
     */
    fun getInfluencers(pageIndex: Int, searchQuery: String) {
        if (::subscription.isInitialized) subscription.dispose()
        subscription = ApiServiceInterface.create(getApplication() )
            .getInfluencersSalesOfficeBase(
                PrefHelper.getToken(getApplication())?.accessToken,
                PrefHelper.getUser(getApplication())?.id,
                searchQuery,
                pageIndex,
                COUNT_PER_PAGE
            )
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe({ result ->
                influencerResponse.value = result.data
            }, { error ->
                customerError.value = ErrorUtil(error, localeWrapContext).error
            })
    }

    override fun onDestroy(lifecycleOwner: LifecycleOwner) {
        customerResponse.removeObservers(lifecycleOwner)
        customerError.removeObservers(lifecycleOwner)
    }

    override fun onCleared() {
        // Only the most recent request can still be running, as each fetch disposes the one
        // before. The guard is needed because the lateinit field stays unset if neither fetch was
        // ever called.
        if (::subscription.isInitialized) subscription.dispose()
        super.onCleared()
    }
}
