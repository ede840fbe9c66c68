/*
 * Loads one page of ISD customers from the REST API with the stored access token and user id, and
 * hands the outcome to observers through customerResponse or customerError. The request runs on
 * the IO scheduler and reports on the main thread; only one request is live at a time, and
 * onCleared disposes it.
 */
package com.lorriro.tez.screen.ui.isd.customer

import android.app.Application
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.MutableLiveData
import com.lorriro.tez.data.ErrorUtil
import com.lorriro.tez.data.rest.ApiServiceInterface
import com.lorriro.tez.model.CustomerItem
import com.lorriro.tez.screen.base.BaseViewModel
import com.lorriro.tez.util.PrefHelper
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.Disposable
import io.reactivex.schedulers.Schedulers

class ISDCustomerViewModel(application: Application) : BaseViewModel(application) {

    /**
     * Subscription of the latest customer list request; disposed in [onCleared]
     */
    private lateinit var subscription: Disposable

    var customerResponse: MutableLiveData<List<CustomerItem>> = MutableLiveData()
    var customerError: MutableLiveData<com.lorriro.tez.data.response.Error> = MutableLiveData()

    companion object {
        // Page size sent with each request; the fragment treats a shorter page as the last one.
        const val COUNT_PER_PAGE = 10
    }

    /**
     * Each call disposes the earlier request, so only the latest one delivers.
     */
    fun getCustomerList(pageIndex: Int, search: String = "") {

        // A missing token or user yields null for that argument rather than an exception.
        val accessToken = PrefHelper
            .getToken(getApplication())?.accessToken
        val user = PrefHelper.getUser(getApplication())


        if (::subscription.isInitialized) subscription.dispose()
        subscription = ApiServiceInterface.create(getApplication())
            .getCustomerISD(accessToken, user?.id,pageIndex, COUNT_PER_PAGE, search)
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe({
                // Assigned on the main thread, as observeOn above ensures, which LiveData.setValue
                // requires.
                customerResponse.value = it.data
            }, {
                customerError.value = ErrorUtil(it, localeWrapContext).error
            })
    }

    /**
     * Detaches every observer that lifecycleOwner registered on both LiveData.
     */
    override fun onDestroy(lifecycleOwner: LifecycleOwner) {
        customerResponse.removeObservers(lifecycleOwner)
        customerError.removeObservers(lifecycleOwner)
    }

    override fun onCleared() {
        if (this::subscription.isInitialized) {
            subscription.dispose()
        }

        super.onCleared()
    }
}
