/*
 * Loads what a prospect-conversion screen needs and submits the conversion, exposing each outcome
 * through LiveData. fetchProspectDataSet reads the stored token and user id, zips the prospect's
 * product divisions with the user's dealers into one Pair, and posts either that Pair or a mapped
 * Error on the main thread. convertCustomer puts the user id on the request object and posts the
 * server's RemoteStatus or an Error. Both calls keep their Disposable in one shared field, which
 * onCleared disposes, and onDestroy detaches a given owner's observers from all four LiveData
 * fields.
 */
package com.lorriro.tez.screen.ui.general.prospectconvert

import android.app.Application

import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.MutableLiveData

import com.lorriro.tez.data.ErrorUtil
import com.lorriro.tez.data.response.Error
import com.lorriro.tez.data.response.RemoteStatus
import com.lorriro.tez.data.response.ResultSet
import com.lorriro.tez.data.rest.ApiServiceInterface
import com.lorriro.tez.model.CustomerItem
import com.lorriro.tez.model.ProductDivisionItem
import com.lorriro.tez.model.ProspectConvertAsCustomer
import com.lorriro.tez.screen.base.BaseViewModel
import com.lorriro.tez.util.PrefHelper

import io.reactivex.Observable
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.Disposable
import io.reactivex.functions.BiFunction
import io.reactivex.schedulers.Schedulers

class ProspectConvertViewModel(application: Application)
    : BaseViewModel(application) {
    /**
     * Holds only the most recent request, because each fetch or convert call overwrites it;
     * onCleared disposes whatever it holds at that moment.
     */
    private var subscription: Disposable? = null

    /**
     * First is a mutable copy of the divisions and second is the dealer list; it is set only on
     * the main thread and only after both requests succeed.
     */
    var prospectDataSetResponse: MutableLiveData<Pair<MutableList<ProductDivisionItem>, List<CustomerItem>>> =
        MutableLiveData()
    var convertPropectResponse: MutableLiveData<RemoteStatus> = MutableLiveData()

    var prospectDataSetError: MutableLiveData<Error> =
        MutableLiveData()
    var covertProspectError: MutableLiveData<Error> =
        MutableLiveData()


    fun fetchProspectDataSet(prospectId: Int?) {
        // Token and user id may be null when nothing is stored, and both are passed on as is to
        // the two requests below.
        val authorization = PrefHelper.getToken(getApplication())?.accessToken
        val userId = PrefHelper.getUser(getApplication())?.id

        val prospectObservable =
            ApiServiceInterface.create(getApplication()).prospectProductDivision(
                authorization,
                userId, prospectId
            )
        // All dealers of the user in a single page
        val dealersObservable =
            ApiServiceInterface.create(getApplication()).getDealers(
                authorization,
                userId, null, null, 0, Int.MAX_VALUE
            )

        // zip waits for one emission from each source before it builds the Pair, so if either
        // request fails the error callback runs and no Pair is posted; a null data list in either
        // ResultSet becomes an empty list.
        subscription = Observable.zip(prospectObservable, dealersObservable,
            BiFunction<ResultSet<ProductDivisionItem>, ResultSet<CustomerItem>, Pair<MutableList<ProductDivisionItem>, List<CustomerItem>>> { questions, answers ->
                Pair(
                    questions.data.orEmpty().toMutableList(),
                    answers.data.orEmpty()
                )
            })
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe(
                { result ->
                    prospectDataSetResponse.value = result
                },
                { error ->
                    prospectDataSetError.value =
                        ErrorUtil(
                            error, localeWrapContext
                        ).getError()
                }
            )
    }


    fun convertCustomer(
        prospectId: Int?, convertAsCustomer: ProspectConvertAsCustomer
    ) {
        val authorization = PrefHelper.getToken(getApplication())?.accessToken
        val userId = PrefHelper.getUser(getApplication())?.id
        // Changes the caller's object in place, so the body that is sent carries the current user
        // id, which is null if no user is stored.
        convertAsCustomer.userId = userId
        val asi = ApiServiceInterface.create(getApplication())
        // authorization!! throws here, before any request is made and outside the error callback,
        // when no token is stored.
        subscription =
           asi.convertAsCustomer(
                authorization!!, prospectId,
                convertAsCustomer
            )
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(
                    { result ->
                        convertPropectResponse.value = result
                    },
                    { error ->
                        covertProspectError.value =
                            ErrorUtil(
                                error, localeWrapContext
                            ).getError()
                    }
                )
    }


    override fun onCleared() {
        if (subscription != null) {
            subscription?.dispose()
        }
        super.onCleared()
    }

    /**
     * Only removes observers for this owner, so the LiveData fields keep their last values.
     */
    override fun onDestroy(lifecycleOwner: LifecycleOwner) {
        prospectDataSetResponse.removeObservers(lifecycleOwner)
        convertPropectResponse.removeObservers(lifecycleOwner)
        covertProspectError.removeObservers(lifecycleOwner)
        prospectDataSetError.removeObservers(lifecycleOwner)
    }
}
