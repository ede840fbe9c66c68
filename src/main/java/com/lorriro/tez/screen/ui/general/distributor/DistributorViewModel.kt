/*
 * Fetches one page of customers from the REST service and publishes either the list or a converted
 * error through two LiveData fields observed by the fragment. Only the latest request is kept in
 * subscription, which is disposed when a new request starts and when the view model is cleared.
 */
package com.lorriro.tez.screen.ui.general.distributor

import android.app.Application
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.MutableLiveData
import com.lorriro.tez.data.ErrorUtil
import com.lorriro.tez.data.response.Error
import com.lorriro.tez.data.rest.ApiServiceInterface
import com.lorriro.tez.model.CustomerItem
import com.lorriro.tez.screen.base.BaseViewModel
import com.lorriro.tez.util.PrefHelper
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.Disposable
import io.reactivex.schedulers.Schedulers

class DistributorViewModel(application: Application) : BaseViewModel(application) {
    /**
     * Holds the latest request; because it is lateinit, it is checked with isInitialized before
     * being disposed.
     */
    internal lateinit var subscription: Disposable
    var customerResponse: MutableLiveData<List<CustomerItem>> = MutableLiveData()
    var customerError: MutableLiveData<Error> = MutableLiveData()

    fun getCustomerList(type: Int, searchPredicate: String, page: Int) {
        // Disposing the earlier request discards its result, so a stale page or older search
        // cannot overwrite a newer one.
        if(this::subscription.isInitialized) {
            subscription.dispose()
        }
        // The token and user id are read from PrefHelper on every call; the work runs on the io
        // scheduler and results are delivered on the main thread, as setting a LiveData value
        // requires.
        subscription = ApiServiceInterface.create(getApplication())
            .getCustomers(PrefHelper.getToken(getApplication())?.accessToken,
                PrefHelper.getUser(getApplication())?.id, type, page, COUNT_PER_PAGE, searchPredicate)
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe(
                { result -> customerResponse.value = result.data },
                { error ->
                    customerError.value = ErrorUtil(error, localeWrapContext).error
                }
            )
    }

    override fun onDestroy(lifecycleOwner: LifecycleOwner) {
        // Removes only the observers registered with the given owner.
        customerResponse.removeObservers(lifecycleOwner)
        customerError.removeObservers(lifecycleOwner)
    }

    override fun onCleared() {
        if(this::subscription.isInitialized) {
            subscription.dispose()
        }

        super.onCleared()
    }

    companion object {
        /**
         * Page size for each request; the fragment also compares each response's size against it
         * to detect the last page.
         */
        const val COUNT_PER_PAGE = 10
    }
}
