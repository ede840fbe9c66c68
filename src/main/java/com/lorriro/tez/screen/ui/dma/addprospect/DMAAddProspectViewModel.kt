/*
 * Loads the lookup lists, existing prospect details and sales districts that a DMA prospect form
 * needs, and sends the form's JSON to a create or update endpoint. Each public method reads the
 * access token and user id from PrefHelper and builds a request through ApiServiceInterface. The
 * request runs on the io scheduler, and its outcome is posted on the main thread into one of the
 * MutableLiveData fields that a screen observes. All requests share the single subscription field,
 * which onCleared disposes, and onDestroy detaches a given lifecycle owner from every LiveData
 * field.
 */
package com.lorriro.tez.screen.ui.dma.addprospect

import android.app.Application

import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.MutableLiveData

import com.google.gson.JsonObject
import com.lorriro.tez.data.ErrorUtil
import com.lorriro.tez.data.response.Error
import com.lorriro.tez.data.response.RemoteStatus
import com.lorriro.tez.data.response.ResultSet
import com.lorriro.tez.data.rest.ApiServiceInterface
import com.lorriro.tez.model.CustomerItem
import com.lorriro.tez.model.CustomerSource
import com.lorriro.tez.model.Districts
import com.lorriro.tez.model.ProductGroupItem
import com.lorriro.tez.model.SalesOffice
import com.lorriro.tez.model.States
import com.lorriro.tez.model.dma.CustomerCategory
import com.lorriro.tez.model.dma.DMAProspect
import com.lorriro.tez.screen.base.BaseViewModel
import com.lorriro.tez.util.PrefHelper

import io.reactivex.Observable
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.Disposable
import io.reactivex.functions.Function6
import io.reactivex.schedulers.Schedulers

class DMAAddProspectViewModel(application: Application) : BaseViewModel(application) {

    /**
     * Holds the request started most recently, since each public method reassigns it. It stays
     * uninitialized until the first call, which is why onCleared checks isInitialized before
     * disposing.
     */
    private lateinit var subscription: Disposable
    var prospectDataSetResponse = MutableLiveData<Result>()
    var prospectResponse = MutableLiveData<RemoteStatus>()
    /**
     * Receives failures from both fetchProspectDataSet and getProspect.
     */
    var prospectDataSetError = MutableLiveData<Error>()
    /**
     * Receives failures from createProspect and also from getDistrict.
     */
    var createProspectError = MutableLiveData<Error>()
    var prospectDetailsResponse = MutableLiveData<DMAProspect>()
    var salesDistrictResponse = MutableLiveData<List<Districts>>()

    override fun onCleared() {
        if (::subscription.isInitialized) {
            subscription.dispose()
        }
        super.onCleared()
    }

    fun fetchProspectDataSet(){
        // Token and id may be null here; they are passed on unchanged to each of the six requests
        // rather than stopping early.
        val token = PrefHelper.getToken(getApplication())?.accessToken
        val id = PrefHelper.getUser(getApplication())?.id
        val salesOffice = ApiServiceInterface.create(getApplication()).salesOffice(token, id)
        val states = ApiServiceInterface.create(getApplication()).getStates(token)
        val customers = ApiServiceInterface.create(getApplication()).getDealers(token, id, null, 1, 0,  Int.MAX_VALUE)
        val category = ApiServiceInterface.create(getApplication()).getCategory(token, id)
        val source = ApiServiceInterface.create(getApplication()).dmaSource(token, id)
        val productGroupItem = ApiServiceInterface.create(getApplication()).getProductsGroup(token, id)

        // Combine all lookup lists for the form into a single result
        subscription = Observable.zip(
                salesOffice,
                states,
                customers,
                category,
                source,
                productGroupItem,
                Function6<ResultSet<SalesOffice>, ResultSet<States>, ResultSet<CustomerItem>, ResultSet<CustomerCategory>, ResultSet<CustomerSource>, ResultSet<ProductGroupItem>, Result> { t1: ResultSet<SalesOffice>,
                                                                                                                                t2: ResultSet<States>,
                                                                                                                                t3: ResultSet<CustomerItem>,
                                                                                                                                t4: ResultSet<CustomerCategory>,
                                                                                                                                t5: ResultSet<CustomerSource>,
                                                                                                                                t6: ResultSet<ProductGroupItem> ->

                    Result(
                            t1.data,
                            t2.data,
                            t3.data,
                            t4.data,
                            t5.data,
                            t6.data
                    )
                }
        )
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe({
                    // Runs on the main thread. Zip emits only after all six sources have each
                    // emitted, pairing their items by position, so one Result arrives per round of
                    // responses.
                    prospectDataSetResponse.value = it

                }, {
                    // An error from any one of the six sources ends the zipped stream, so one
                    // error is posted and no partial Result is delivered.
                    prospectDataSetError.value = ErrorUtil(it, getLocaleWrapContext()).error

                })
    }

    fun createProspect(action: String?, prospectId: String?, params: JsonObject) {
        // Subscribes to the request chosen by getObservableByAction; on success the RemoteStatus
        // is posted unchanged.
        subscription = getObservableByAction(action, prospectId, params)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe({
                    prospectResponse.value = it
                }, {
                    createProspectError.value = ErrorUtil(it, getLocaleWrapContext()).error

                })
    }

    fun getProspect(prospectId: Int) {
        val token = PrefHelper.getToken(getApplication())?.accessToken
        val id = PrefHelper.getUser(getApplication())?.id
        // token!! throws a NullPointerException here when no token is stored, before any request
        // is made, so the error callback below never sees that case.
        subscription = ApiServiceInterface.create(getApplication()).getProspectDetailsDMA(token!!, id, prospectId)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe({
                    prospectDetailsResponse.value = it

                }, {
                    prospectDataSetError.value = ErrorUtil(it, getLocaleWrapContext()).error

                })
    }

    fun getDistrict(salesOffice: Int) {
        val token = PrefHelper.getToken(getApplication())?.accessToken
        val id = PrefHelper.getUser(getApplication())?.id

        // As in getProspect, a missing token throws here rather than reaching the error callback.
        subscription = ApiServiceInterface.create(getApplication()).getSalesDistricts(token!!, id, salesOffice)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe({
                    // Only the response's data list is posted; the rest of the wrapper is
                    // discarded.
                    salesDistrictResponse.value = it.data

                }, {
                    createProspectError.value = ErrorUtil(it, getLocaleWrapContext()).error

                })
    }


    /**
     * Builds the request without subscribing, reading the token at call time. The when compares
     * action to "action_edit" exactly, so every other value, null included, takes the else branch,
     * which is the only branch that sends prospectId.
     */
    private fun getObservableByAction(action: String?, prospectId: String?, prospect: JsonObject): Observable<RemoteStatus> {
        val token = PrefHelper.getToken(getApplication())?.accessToken
        return when (action) {
            "action_edit" -> {
                ApiServiceInterface.create(getApplication()).createProspectDMA(token, prospect)
            }
            else -> ApiServiceInterface.create(getApplication()).updateProspectDMA(token, prospectId, prospect)

        }
    }

    /**
     * Each list is taken from the matching ResultSet's data, in the same order as the zip
     * arguments. The lists are nullable, so a missing data field passes through as null.
     */
    data class Result(
            val salesOffice: List<SalesOffice>?,
            val state: List<States>?,
            val customers: List<CustomerItem>?,
            val category: List<CustomerCategory>?,
            val customerSource: List<CustomerSource>?,
            val productGroupItem: List<ProductGroupItem>?

    )

    /**
     * Removes this owner's observers from all six LiveData fields. It does not dispose
     * subscription, so a running request can still set a value afterwards.
     */
    override fun onDestroy(lifecycleOwner: LifecycleOwner) {
        prospectDataSetResponse.removeObservers(lifecycleOwner)
        prospectResponse.removeObservers(lifecycleOwner)
        createProspectError.removeObservers(lifecycleOwner)
        prospectDataSetError.removeObservers(lifecycleOwner)
        prospectDetailsResponse.removeObservers(lifecycleOwner)
        salesDistrictResponse.removeObservers(lifecycleOwner)
    }

}
