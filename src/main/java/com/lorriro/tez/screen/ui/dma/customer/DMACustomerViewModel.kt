/*
 * Fetches a paged, searchable customer list and a single customer's details from the REST service,
 * and publishes each result or mapped error into its own LiveData pair. Both requests read the
 * stored access token and user id from PrefHelper, run on the io scheduler and deliver on the main
 * thread. Observers of the host are removed in onDestroy, and pending requests are disposed in
 * onCleared.
 */
package com.lorriro.tez.screen.ui.dma.customer

import android.app.Application
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.MutableLiveData
import com.lorriro.tez.data.ErrorUtil
import com.lorriro.tez.data.response.Error
import com.lorriro.tez.data.rest.ApiServiceInterface
import com.lorriro.tez.model.CustomerItem
import com.lorriro.tez.model.dma.OpportunityToCustomer
import com.lorriro.tez.screen.base.BaseViewModel
import com.lorriro.tez.util.PrefHelper
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.Disposable
import io.reactivex.schedulers.Schedulers

class DMACustomerViewModel(application: Application): BaseViewModel(application) {

    companion object {
        /**
         * Page size passed to getCustomersDMA together with the caller's pageIndex.
         */
        const val COUNT_PER_PAGE = 10
    }

    /**
     * Holds only the latest detail request; a new call replaces it without disposing the earlier
     * one, so onCleared disposes just the last.
     */
    private lateinit var subscription: Disposable

    /** The latest list request, disposed when the next page or search is asked for. */
    private var listSubscription: Disposable? = null

    /**
     * Each list response replaces the value rather than appending to it, so an observer that shows
     * several pages must collect the items itself.
     */
    var customerResponse: MutableLiveData<List<CustomerItem>> = MutableLiveData()
    var customerError: MutableLiveData<Error> = MutableLiveData()

    /**
     * Receives the whole detail response object, not a field of it.
     */
    var opportunityDetailResponse: MutableLiveData<OpportunityToCustomer?> = MutableLiveData()
    var opportunityDetailsError: MutableLiveData<Error> = MutableLiveData()

    /**
     * The search text defaults when the caller gives none, so plain paging calls can pass only the
     * page index.
     */
    fun getCustomerList(pageIndex: Int, search: String = "") {
        val accessToken = PrefHelper.getToken(getApplication())?.accessToken
        val id = PrefHelper.getUser(getApplication())?.id

        // Disposing the earlier list call keeps a slow older page or search from overwriting
        // customerResponse after a newer one has been asked for.
        listSubscription?.dispose()
        listSubscription = ApiServiceInterface.create(getApplication())
            .getCustomersDMA(accessToken, id, pageIndex, COUNT_PER_PAGE, search)
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe(
                { result ->
                    customerResponse.value = result.data
                },
                { error ->
                    customerError.value = ErrorUtil(error, getLocaleWrapContext()).error
                }
            )
    }

    fun getCustomer(customerId: Int?) {
        val accessToken = PrefHelper.getToken(getApplication())?.accessToken
        val id = PrefHelper.getUser(getApplication())?.id

        // This call requires a stored token: the !! throws before any request is built if it is
        // missing, whereas getCustomerList passes a missing token on as null.
        subscription = ApiServiceInterface.create(getApplication())
            .getCustomerDetailsDMA(accessToken!!, id, customerId)
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe(
                { result ->
                    opportunityDetailResponse.value = result
                },
                { error ->
                    opportunityDetailsError.value = ErrorUtil(error, getLocaleWrapContext()).error
                }
            )
    }

    override fun onDestroy(lifecycleOwner: LifecycleOwner) {
        customerResponse.removeObservers(lifecycleOwner)
        customerError.removeObservers(lifecycleOwner)

        opportunityDetailResponse.removeObservers(lifecycleOwner)
        opportunityDetailsError.removeObservers(lifecycleOwner)
    }

    override fun onCleared() {
        // The guard covers the case where no detail request was ever started and the lateinit
        // field is unset.
        if(::subscription.isInitialized) {
            subscription.dispose()
        }
        listSubscription?.dispose()
        super.onCleared()
    }
}
