/*
 * Backs an ISD customer form by calling the REST service built from ApiServiceInterface.Factory,
 * with the access token and user id read from PrefHelper. Each request runs on the RxJava io
 * scheduler and hands its result to the main thread, where it is written to a pair of LiveData
 * fields: one for success and one for the Error that ErrorUtil builds with localeWrapContext.
 * Every request stores its Disposable in the same subscription field, so onCleared disposes only
 * the request started last. Observers of these LiveData fields are detached per lifecycle owner in
 * onDestroy.
 */
package com.lorriro.tez.screen.ui.isd.addcustomer

import android.app.Application

import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.MutableLiveData

import com.google.gson.JsonObject
import com.lorriro.tez.data.ErrorUtil
import com.lorriro.tez.data.response.Error
import com.lorriro.tez.data.response.ResultSet
import com.lorriro.tez.data.rest.ApiServiceInterface
import com.lorriro.tez.model.Districts
import com.lorriro.tez.model.SalesOffice
import com.lorriro.tez.model.States
import com.lorriro.tez.model.isd.CustomerCreateResponse
import com.lorriro.tez.model.isd.ISDCustomer
import com.lorriro.tez.model.isd.ISDProductInstallation
import com.lorriro.tez.model.isd.NewOrderCustomerList
import com.lorriro.tez.screen.base.BaseViewModel
import com.lorriro.tez.util.PrefHelper

import io.reactivex.Observable
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.Disposable
import io.reactivex.functions.BiFunction
import io.reactivex.schedulers.Schedulers

import java.io.File

import okhttp3.MediaType.Companion.toMediaTypeOrNull
import okhttp3.MultipartBody
import okhttp3.RequestBody

class ISDAddCustomerViewModel(application: Application) : BaseViewModel(application) {
    /**
     * Every request method overwrites this field, and earlier subscriptions are not kept. It stays
     * uninitialized until the first request is made.
     */
    private lateinit var subscription: Disposable

    var prospectDataSetResponse = MutableLiveData<Result>()
    var prospectResponse = MutableLiveData<CustomerCreateResponse>()
    /**
     * Both fetchCustomerDataSet and getCustomer write their failures here.
     */
    var prospectDataSetError = MutableLiveData<Error>()
    /**
     * Both createCustomer and getDistrict write their failures here, so an observer cannot tell
     * which of the two calls failed.
     */
    var createProspectError = MutableLiveData<Error>()
    var prospectDetailsResponse = MutableLiveData<ISDCustomer>()
    var salesDistrictResponse = MutableLiveData<List<Districts>>()

    var invoiceUpdateResponse = MutableLiveData<CustomerCreateResponse>()
    var invoiceUpdateError = MutableLiveData<Error>()

    var installationStatusReponse = MutableLiveData<ISDProductInstallation>()
    var installationStatusError = MutableLiveData<Error>()

    var newOrderCustomerResponse = MutableLiveData<NewOrderCustomerList>()
    var newOrderCustomerError = MutableLiveData<Error>()

    fun fetchCustomerDataSet() {
        // Token and user id may be null, and they are passed through unchecked, unlike getCustomer
        // and getDistrict, which apply !! to the token.
        val token = PrefHelper.getToken(getApplication())?.accessToken
        val userId = PrefHelper.getUser(getApplication())?.id

        val observableSalesOffice = ApiServiceInterface.Factory.create(getApplication())
                .salesOffice(token, userId)

        val observableState = ApiServiceInterface.Factory.create(getApplication())
                .getStates(token)

        // zip waits until both requests have emitted and then pairs their first items into one
        // Result. Its fields stay null when a ResultSet carries no data. If either request fails,
        // the pair is abandoned and only that one error reaches prospectDataSetError.
        subscription = Observable.zip(observableSalesOffice, observableState,
            BiFunction { t1: ResultSet<SalesOffice>, t2: ResultSet<States> ->
                return@BiFunction Result(t1.data, t2.data)
            })
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(
                        {
                            prospectDataSetResponse.value = it
                        },
                        {
                            prospectDataSetError.value = ErrorUtil(it, localeWrapContext).error
                        }
                )
    }

    fun createCustomer(action: String?, prospectId: String?, params: JsonObject) {
        // getObservableByAction chooses the endpoint, and the shared success and error fields are
        // the same for all three actions.
        subscription = getObservableByAction(action, prospectId, params)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(
                        {
                            prospectResponse.value = it
                        },
                        {
                            createProspectError.value = ErrorUtil(it, localeWrapContext).error
                        }
                )
    }

    fun getCustomer(customerId: Int) {
        val token = PrefHelper.getToken(getApplication())?.accessToken
        val userId = PrefHelper.getUser(getApplication())?.id

        // A missing stored token makes token!! throw a NullPointerException right here, before any
        // subscription exists, so no error LiveData is set in that case.
        subscription = ApiServiceInterface.Factory.create(getApplication())
                .getCustomerDetailsISD(token!!, userId, customerId)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(
                        {
                            prospectDetailsResponse.value = it
                        },
                        {
                            prospectDataSetError.value = ErrorUtil(it, localeWrapContext).error
                        }
                )
    }

    fun getDistrict(salesOffice: Int) {
        val token = PrefHelper.getToken(getApplication())?.accessToken
        val userId = PrefHelper.getUser(getApplication())?.id

        subscription = ApiServiceInterface.Factory.create(getApplication())
                .getSalesDistricts(token!!, userId, salesOffice)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(
                        {
                            // Only the data list is published, and it can be null.
                            salesDistrictResponse.value = it.data
                        },
                        {
                            createProspectError.value = ErrorUtil(it, localeWrapContext).error
                        }
                )
    }

    /**
     * With a null file, fileBody stays null and null is passed as the multipart part. The upload
     * request is still sent.
     */
    fun uploadInvoice(orderId: String?, file: File?) {

        var fileBody: MultipartBody.Part? = null
        if (file != null) {
            fileBody = MultipartBody.Part.createFormData(
                "file",
                file.name,
                RequestBody.create("image/*".toMediaTypeOrNull(), file)
            )
        }

        // This call reads no user id; only the token and order id identify the upload.
        val mToken = PrefHelper.getToken(getApplication())?.accessToken

        subscription = ApiServiceInterface.Factory.create(getApplication())
            .uploadCustomerISDInvoiceCopy(mToken!!, orderId, fileBody)
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe(
                { result ->
                    invoiceUpdateResponse.value = result
                },
                {
                    invoiceUpdateError.value = ErrorUtil(it, localeWrapContext).error
                }
            )
    }

    // Picks the customer endpoint matching the requested action.
    private fun getObservableByAction(
            action: String?,
            prospectId: String?,
            params: JsonObject
    ): Observable<CustomerCreateResponse> {
        val token = PrefHelper.getToken(getApplication())?.accessToken
        // The action string selects the call: "action_new_order" goes to createCustomerISDNewOrder
        // and "action_edit" goes to createCustomerISD. Any other value, including null, goes to
        // updateCustomerISD, and only that branch uses prospectId. For example, action = null with
        // prospectId "42" calls updateCustomerISD(token, "42", params).
        when (action) {
            "action_new_order" -> return ApiServiceInterface.Factory.create(getApplication())
                .createCustomerISDNewOrder(token, params)
            "action_edit" -> return ApiServiceInterface.Factory.create(getApplication())
                .createCustomerISD(token, params)
            else -> return ApiServiceInterface.Factory.create(getApplication())
                .updateCustomerISD(token, prospectId, params)
        }
    }

    /**
     * The model string is sent with the token and user id, and the result lands in
     * installationStatusReponse.
     */
    fun getProductInstallationStatus(model: String?) {
        val token = PrefHelper.getToken(getApplication())?.accessToken
        val userId = PrefHelper.getUser(getApplication())?.id

        subscription = ApiServiceInterface.Factory.create(getApplication())
            .getProductInstallationStatus(token, userId, model)
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe(
                {
                    installationStatusReponse.value = it
                },
                {
                    installationStatusError.value = ErrorUtil(it, localeWrapContext).error
                }
            )
    }

    /**
     * The businessId is sent with the token and user id. Failures go to newOrderCustomerError
     * instead of the shared error fields.
     */
    fun getNewOrderCustomer(businessId: String) {
        val token = PrefHelper.getToken(getApplication())?.accessToken
        val userId = PrefHelper.getUser(getApplication())?.id

        subscription = ApiServiceInterface.Factory.create(getApplication())
            .getNewOrderCustomer(token, userId, businessId)
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe(
                {
                    newOrderCustomerResponse.value = it
                },
                {
                    newOrderCustomerError.value = ErrorUtil(it, localeWrapContext).error
                }
            )
    }

    override fun onCleared() {
        // The isInitialized check is needed because reading a lateinit property before assignment
        // throws UninitializedPropertyAccessException, and that happens when the screen is cleared
        // before any request has started.
        if (::subscription.isInitialized)
            subscription.dispose()
        super.onCleared()
    }

    /**
     * Holds the two lists produced by the zipped requests in fetchCustomerDataSet. Both are
     * nullable because each comes straight from a ResultSet's data.
     */
    data class Result(val salesOffice: List<SalesOffice>?, val state: List<States>?)

    /**
     * Detaches this owner from eight of the LiveData fields. installationStatusReponse,
     * installationStatusError, newOrderCustomerResponse and newOrderCustomerError are not touched
     * here, so their observers stay registered.
     */
    override fun onDestroy(lifecycleOwner: LifecycleOwner) {
        prospectDataSetResponse.removeObservers(lifecycleOwner)
        prospectResponse.removeObservers(lifecycleOwner)
        createProspectError.removeObservers(lifecycleOwner)
        prospectDataSetError.removeObservers(lifecycleOwner)
        prospectDetailsResponse.removeObservers(lifecycleOwner)
        salesDistrictResponse.removeObservers(lifecycleOwner)

        invoiceUpdateResponse.removeObservers(lifecycleOwner)
        invoiceUpdateError.removeObservers(lifecycleOwner)
    }
}
