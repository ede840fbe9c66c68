/*
 * Loads a customer's or prospect's detail record and a customer's outstanding invoices through
 * ApiServiceInterface, doing the network work on the IO scheduler and posting each success or
 * mapped error into paired LiveData on the main thread. Both requests read the stored access token
 * and user id from PrefHelper first. They share one Disposable field, which holds only the most
 * recent request and is disposed in onCleared.
 */
package com.lorriro.tez.screen.ui.general.customerdetail

import android.app.Application
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.MutableLiveData
import com.google.gson.JsonObject
import com.lorriro.tez.data.ErrorUtil
import com.lorriro.tez.data.response.Error
import com.lorriro.tez.data.rest.ApiServiceInterface
import com.lorriro.tez.model.CustomerDetailDataSet
import com.lorriro.tez.model.OutstandingItem
import com.lorriro.tez.screen.base.BaseViewModel
import com.lorriro.tez.util.PrefHelper
import io.reactivex.Observable
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.Disposable
import io.reactivex.schedulers.Schedulers

class CustomerDetailViewModel(application: Application) : BaseViewModel(application) {

    /**
     * Stays uninitialized until the first request, which is why onCleared checks it before
     * disposing.
     */
    private lateinit var subscription: Disposable

    // customer / prospect details
    var customerDataSetResponse: MutableLiveData<CustomerDetailDataSet> = MutableLiveData()
    /**
     * Error values come from ErrorUtil, built from the throwable and localeWrapContext.
     */
    var customerDataSetError: MutableLiveData<Error> = MutableLiveData()

    // outstanding - invoice
    var customerInvoiceResponse: MutableLiveData<List<OutstandingItem>> = MutableLiveData()
    var customerInvoiceError: MutableLiveData<Error> = MutableLiveData()

    /**
     * The action string decides which endpoint getObservableByAction calls, and both endpoints
     * publish into the same detail LiveData pair.
     */
    fun customerDataSet(action: String, customerId: String) {
        subscription = getObservableByAction(action, customerId)
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe(
                { result ->
                    customerDataSetResponse.value = result
                },
                { error ->
                    customerDataSetError.value = ErrorUtil(error, localeWrapContext).error
                }
            )
    }

    fun getOutstanding(date: String, customerSapId: String) {
        // A missing token makes the later token!! throw, while a null user id is passed on
        // unchanged.
        val token = PrefHelper.getToken(getApplication<Application>())?.accessToken
        val userId = PrefHelper.getUser(getApplication<Application>())?.id

        // The request body carries the date and the SAP customer id under these keys.
        val jsonObject = JsonObject()
        jsonObject.addProperty("date", date)
        jsonObject.addProperty("sap_customer_id", customerSapId)

        // On success, only the response's data list is published, not the whole response.
        subscription = ApiServiceInterface
            .create(getApplication<Application>())
            .getOutstandingInfo(token!!, userId, jsonObject)
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe(
                { result ->
                    customerInvoiceResponse.value = result.data
                },
                { error ->
                    customerInvoiceError.value = ErrorUtil(error, localeWrapContext).error
                }
            )
    }

    private fun getObservableByAction(action: String, customerId: String): Observable<CustomerDetailDataSet> {
        val token = PrefHelper.getToken(getApplication<Application>())?.accessToken
        val userId = PrefHelper.getUser(getApplication<Application>())?.id

        // Dealer and sub-dealer actions call customerDetails, and any other string, including an
        // unrecognized one, calls prospectDetails.
        return when (action) {
            "ACTION_VIEW_DEALER", "ACTION_VIEW_SUB_DEALER" -> ApiServiceInterface
                .create(getApplication<Application>())
                .customerDetails(token!!, userId, customerId)

            else -> ApiServiceInterface
                .create(getApplication<Application>())
                .prospectDetails(token!!, userId, customerId)
        }
    }

    /**
     * Only the detail LiveData observers are removed here, so the invoice observers stay attached.
     */
    override fun onDestroy(lifecycleOwner: LifecycleOwner) {
        customerDataSetResponse.removeObservers(lifecycleOwner)
        customerDataSetError.removeObservers(lifecycleOwner)
    }

    override fun onCleared() {
        if(::subscription.isInitialized) {
            subscription.dispose()
        }
        super.onCleared()
    }
}
