/*
 * Loads the reference data for adding or editing a sub-dealer, fetches one dealer or the districts
 * of a sales office, and submits create or update requests, all over ApiServiceInterface with
 * RxJava. Each public method reads the saved access token and user id from PrefHelper and runs its
 * call on the io scheduler. It delivers results on the main thread by setting a MutableLiveData
 * that the screen observes. Successes and failures go to separate LiveData fields, and errors are
 * first turned into an Error by ErrorUtil. All methods store their Disposable in one shared field,
 * which is released when the ViewModel is cleared.
 */
package com.lorriro.tez.screen.ui.general.addsubdealer

import android.app.Application

import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.MutableLiveData

import com.lorriro.tez.data.ErrorUtil
import com.lorriro.tez.data.response.Error
import com.lorriro.tez.data.response.RemoteStatus
import com.lorriro.tez.data.response.ResultSet
import com.lorriro.tez.data.rest.ApiServiceInterface
import com.lorriro.tez.model.CreateSubDealerRequest
import com.lorriro.tez.model.CustomerItem
import com.lorriro.tez.model.CustomerLocation
import com.lorriro.tez.model.Districts
import com.lorriro.tez.model.Industry
import com.lorriro.tez.model.ProductDivisionItem
import com.lorriro.tez.model.SalesOffice
import com.lorriro.tez.model.States
import com.lorriro.tez.screen.base.BaseViewModel
import com.lorriro.tez.util.PrefHelper

import io.reactivex.Observable
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.Disposable
import io.reactivex.functions.Function5
import io.reactivex.schedulers.Schedulers

/**
 * Screen state is exposed only through the public MutableLiveData fields, so the UI reacts to
 * values set here rather than to return values.
 */
class AddSubDealerViewModel(application: Application) : BaseViewModel(application) {

    var subDealerDataSetResponse: MutableLiveData<Result> = MutableLiveData()

    var createSubDealerResponse: MutableLiveData<RemoteStatus> = MutableLiveData()

    var subDealerResponse: MutableLiveData<CustomerLocation> = MutableLiveData()

    var subDealerDataSetError: MutableLiveData<Error> = MutableLiveData()


    var createSubDealerError: MutableLiveData<Error> = MutableLiveData()

    var salesDistrictResponse: MutableLiveData<List<Districts>> = MutableLiveData()


    /**
     * Holds the Disposable of whichever request was started last, because every fetch or submit
     * method overwrites it; onCleared disposes only this one.
     */
    private lateinit var subscription: Disposable

    fun fetchSubDealerDataSet(){

        // Both values may be null if nothing is saved in PrefHelper, and they are passed on as
        // null to the service calls below.
        val token = PrefHelper.getToken(getApplication())?.accessToken
        val userId = PrefHelper.getUser(getApplication())?.id

        val salesOffice = ApiServiceInterface.create(getApplication()).salesOffice(token, userId)
        val productDivision = ApiServiceInterface.create(getApplication()).productDivision(token, userId)
        val industry = ApiServiceInterface.create(getApplication()).industry(token, userId)
        val customerSource = ApiServiceInterface.create(getApplication()).getDealers(token, userId, null, 1, 0, Integer.MAX_VALUE)
        val state = ApiServiceInterface.create(getApplication()).getStates(token)

        // zip emits one Result only after all five requests have each emitted an item, and an
        // error from any of them ends the whole chain in the error handler. The argument order
        // differs from Result's order, so t3 (dealers) and t4 (industries) are swapped when
        // building it.
        subscription = Observable.zip(salesOffice, productDivision,customerSource ,industry, state,
            Function5<ResultSet<SalesOffice>, ResultSet<ProductDivisionItem>,ResultSet<CustomerItem>, ResultSet<Industry>, ResultSet<States>, Result>
            { t1, t2, t3, t4, t5 ->
                Result(
                    t1.data,
                    t2.data,
                    t4.data,
                    t3.data,
                    t5.data
                )
            })
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe({
                subDealerDataSetResponse.value = it
            },
                {
                // Any failure of the combined load is reported here, with no partial Result
                // posted.
                subDealerDataSetError.value = ErrorUtil(it, localeWrapContext).getError()
            })
    }

    /**
     * Results from both the create and the update path arrive on createSubDealerResponse, and
     * failures arrive on createSubDealerError.
     */
    fun createOrUpdateSubDealer(action: String?, entityId :String,request: CreateSubDealerRequest){
        subscription = getObservableByAction(action,entityId, request)
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe(
                { response ->
                    createSubDealerResponse.value = response
                },
                {
                    createSubDealerError.value = ErrorUtil(it, localeWrapContext).getError()
                }
            )
    }
    fun getSubDealer(businessId : Int) {
        var apiService :ApiServiceInterface
        val token = PrefHelper.getToken(getApplication())?.accessToken
        val userId = PrefHelper.getUser(getApplication())?.id

        apiService = ApiServiceInterface.create(getApplication())


        // token!! throws synchronously before the subscription exists if no token is saved, so
        // that case never reaches subDealerDataSetError.
        subscription = apiService.getDealer(token!!,userId, businessId).subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe(
                { response ->
                    subDealerResponse.value = response
                },
                {
                    // Failures loading a single dealer share subDealerDataSetError with the
                    // reference-data load, so one observer handles both.
                    subDealerDataSetError.value = ErrorUtil(it, localeWrapContext).getError()
                }
            )
    }

    fun getDistrict(salesOffice: Int){
        val token = PrefHelper.getToken(getApplication())?.accessToken
        val userId = PrefHelper.getUser(getApplication())?.id

        val apiService: ApiServiceInterface = ApiServiceInterface.create(getApplication())

        // The same synchronous throw on a missing token applies here. On success only the data
        // list of the response is posted, which may be null.
        subscription = apiService.getSalesDistricts(token!!, userId, salesOffice).subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe(
                { response ->
                    salesDistrictResponse.value = response.data
                },
                {
                    // District failures are posted to createSubDealerError, so observers of that
                    // field also see failed district loads.
                    createSubDealerError.value = ErrorUtil(it, localeWrapContext).getError()
                }
            )
    }

    /**
     * get observable by action
     */
    private fun getObservableByAction(action: String?, businessId: String,request: CreateSubDealerRequest): Observable<RemoteStatus> {
        // Unlike the other methods, a null token is not checked here and is passed straight to the
        // service.
        val token = PrefHelper.getToken(getApplication())?.accessToken

        return if (action == "action_edit") {
            ApiServiceInterface.create(getApplication()).createSubDealer(token, request)
        } else {
            ApiServiceInterface.create(getApplication()).updateSubDealer(token,businessId, request)
        }
    }


    override fun onCleared() {
        // The guard is needed because the lateinit field is unset if no request was ever started;
        // reading it would throw.
        if (::subscription.isInitialized) subscription.dispose()
        super.onCleared()
    }

    /**
     * Detaches every observer this owner registered on the six LiveData fields, so no later value
     * reaches a destroyed screen.
     */
    override fun onDestroy(lifecycleOwner: LifecycleOwner) {
        subDealerDataSetResponse.removeObservers(lifecycleOwner)
        subDealerResponse.removeObservers(lifecycleOwner)
        createSubDealerResponse.removeObservers(lifecycleOwner)
        createSubDealerError.removeObservers(lifecycleOwner)
        salesDistrictResponse.removeObservers(lifecycleOwner)
        subDealerDataSetError.removeObservers(lifecycleOwner)
    }

    /**
     * Holds the five reference lists from the combined load, each of which may be null when the
     * response had no data.
     */
    data class Result(
        val salesOffice: List<SalesOffice>?,
        val productDivision: List<ProductDivisionItem>?,
        val industry: List<Industry>?,
        val customerSource: List<CustomerItem>?,
        val state: List<States>?
    )

}
