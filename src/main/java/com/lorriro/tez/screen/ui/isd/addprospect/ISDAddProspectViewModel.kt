/*
 * Loads and submits prospect data over the REST API for the add-prospect screen and publishes each
 * outcome into a LiveData that the fragment observes. Each call reads the stored token and builds
 * an Rx chain that works on the io scheduler and delivers on the main thread. The latest
 * Disposable is kept in subscription, and onCleared disposes it. onDestroy detaches the given
 * owner's observers from all six LiveData fields.
 */
package com.lorriro.tez.screen.ui.isd.addprospect

import android.app.Application

import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.MutableLiveData

import com.google.gson.JsonObject
import com.lorriro.tez.data.ErrorUtil
import com.lorriro.tez.data.response.Error
import com.lorriro.tez.data.response.RemoteStatus
import com.lorriro.tez.data.response.ResultSet
import com.lorriro.tez.data.rest.ApiServiceInterface
import com.lorriro.tez.model.Districts
import com.lorriro.tez.model.SalesOffice
import com.lorriro.tez.model.States
import com.lorriro.tez.model.isd.ISDProspect
import com.lorriro.tez.screen.base.BaseViewModel
import com.lorriro.tez.util.PrefHelper

import io.reactivex.Observable
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.Disposable
import io.reactivex.functions.BiFunction
import io.reactivex.schedulers.Schedulers

class ISDAddProspectViewModel(application: Application) : BaseViewModel(application) {

    /**
     * Set only after both the sales-office and the state lists have arrived, as paired by
     * fetchProspectDataSet.
     */
    var prospectDataSetResponse = MutableLiveData<Result>()
    var prospectResponse = MutableLiveData<RemoteStatus>()
    /**
     * Receives errors from fetchProspectDataSet and getProspect.
     */
    var prospectDataSetError = MutableLiveData<Error>()
    /**
     * Receives errors from createProspect and getDistrict.
     */
    var createProspectError = MutableLiveData<Error>()
    var prospectDetailsResponse = MutableLiveData<ISDProspect>()
    var salesDistrictResponse = MutableLiveData<List<Districts>>()

    /**
     * Holds only the chain most recently started, because each request overwrites it; it stays
     * uninitialised until the first request runs.
     */
    internal lateinit var subscription: Disposable

    fun fetchProspectDataSet() {
        // The token and user id may be null here; they are passed to the API calls as they are.
        val token = PrefHelper.getToken(getApplication())?.accessToken
        val userId = PrefHelper.getUser(getApplication())?.id

        val response1 = ApiServiceInterface.create(getApplication())
                .salesOffice(
                        token, userId
                )

        val response2 = ApiServiceInterface.create(getApplication())
                .getStates(
                        token
                )


        // zip waits for one item from each call and pairs their data lists into a Result; if
        // either call fails, the error branch runs instead and no Result is emitted.
        subscription = Observable
                .zip(
                        response1,
                        response2,
                        BiFunction<ResultSet<SalesOffice>,ResultSet<States> ,Result> { answersBase, questionsBase ->
                            Result(answersBase.data, questionsBase.data)
                        })
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(
                        { result ->
                            prospectDataSetResponse.value = result
                        },
                        { error ->
                            prospectDataSetError.value =

                                    ErrorUtil(error, localeWrapContext).error
                        }
                )
    }

    fun createProspect(
            action: String?,
            prospectId: String?,
            params: JsonObject
    ) {

        // Whichever endpoint getObservableByAction picks, its RemoteStatus lands in
        // prospectResponse and any failure lands in createProspectError.
        subscription = getObservableByAction(action,prospectId,params)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(
                        { remoteStatus ->
                            prospectResponse.value = remoteStatus
                        },
                        { error ->
                            createProspectError.value =

                                ErrorUtil(error, localeWrapContext).error
                        }
                )
    }

    fun getProspect(prospectId: String){

        val token = PrefHelper.getToken(getApplication())?.accessToken
        val userId = PrefHelper.getUser(getApplication())?.id

        val api = ApiServiceInterface.create(getApplication())

        // token!! throws a NullPointerException here if no token is stored, before any request is
        // made.
        subscription = api.getProspectDetailsISD(
            token!!, userId, prospectId
        )
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe(
                { prospectDetails ->
                    prospectDetailsResponse.value = prospectDetails
                },
                { error ->
                    prospectDataSetError.value =

                        ErrorUtil(error, localeWrapContext).error
                }
            )
    }

    fun getDistrict(salesOffice: Int){

        val token = PrefHelper.getToken(getApplication())?.accessToken
        val userId = PrefHelper.getUser(getApplication())?.id

        val api = ApiServiceInterface.create(getApplication())

        // Like getProspect, this throws if no token is stored; on success only the response's data
        // list is published, not the whole wrapper.
        subscription = api.getSalesDistricts(
            token!!, userId, salesOffice
        )
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe(
                { salesOffice ->
                    salesDistrictResponse.value = salesOffice.data
                },
                { error ->
                    createProspectError.value = ErrorUtil(error,localeWrapContext).error
                }
            )
    }

    private fun getObservableByAction(
            action: String?,
            prospectId: String?,
            params: JsonObject
    ): Observable<RemoteStatus> {

        val token = PrefHelper.getToken(getApplication())?.accessToken

        // Picks the endpoint from the action string: the exact value "action_edit" calls
        // createProspectISD with no prospectId, and any other value, including null, calls
        // updateProspectISD with prospectId.
        return if (action =="action_edit") {

            ApiServiceInterface.create(getApplication()).createProspectISD(token,params)

        }else {
            ApiServiceInterface.create(getApplication()).updateProspectISD(

                token,
                prospectId,
                params
            )
        }
    }

    override fun onCleared() {
        // The check is needed because a lateinit property that was never assigned throws when
        // read, and no request may have run before the ViewModel is cleared.
        if (::subscription.isInitialized) {
            subscription.dispose()
        }
        super.onCleared()
    }

    /**
     * Only observers tied to this owner are removed; observers registered by other owners stay
     * attached.
     */
    override fun onDestroy(owner: LifecycleOwner) {
        prospectDataSetResponse.removeObservers(owner)
        prospectResponse.removeObservers(owner)
        createProspectError.removeObservers(owner)
        prospectDataSetError.removeObservers(owner)
        prospectDetailsResponse.removeObservers(owner)
        salesDistrictResponse.removeObservers(owner)
    }

    /*Data classes*/

    data class Result(
            val salesOffice: List<SalesOffice>?,
            val state: List<States>?
        )

}
