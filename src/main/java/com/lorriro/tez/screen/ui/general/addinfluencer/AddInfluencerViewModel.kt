/*
 * Runs the REST calls behind a screen for adding or editing an influencer, each authenticated with
 * the stored access token and usually the stored user id. Every call runs on the IO scheduler and
 * delivers its result or error, converted by ErrorUtil, into the LiveData fields on the main
 * thread, where the screen observes them. Error fields are shared between calls, so one error
 * observer can be fed by more than one request. All requests write their Disposable into the same
 * subscription field.
 */
package com.lorriro.tez.screen.ui.general.addinfluencer

import android.app.Application

import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.MutableLiveData

import com.google.gson.JsonObject
import com.lorriro.tez.data.ErrorUtil
import com.lorriro.tez.data.response.Error
import com.lorriro.tez.data.response.RemoteStatus
import com.lorriro.tez.data.response.ResultSet
import com.lorriro.tez.data.rest.ApiServiceInterface
import com.lorriro.tez.model.CustomerLocation
import com.lorriro.tez.model.Districts
import com.lorriro.tez.model.InfluencerCustomerItem
import com.lorriro.tez.model.InfluencerItem
import com.lorriro.tez.model.SalesOffice
import com.lorriro.tez.model.States
import com.lorriro.tez.screen.base.BaseViewModel
import com.lorriro.tez.util.PrefHelper

import io.reactivex.Observable
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.Disposable
import io.reactivex.functions.Function3
import io.reactivex.schedulers.Schedulers

import kotlin.Triple

class AddInfluencerViewModel(application: Application) : BaseViewModel(application) {

    /**
     * Triple order follows the zip arguments: influencer types first, then states, then sales
     * offices.
     */
    var influencerDataSetResponse = MutableLiveData<Triple<List<InfluencerItem>, List<States>, List<SalesOffice>>>()
    /**
     * Also set when getInfluencer fails, so its observer cannot tell which request failed.
     */
    var influencerDataSetError = MutableLiveData<Error>()

    var customerLocationResponse = MutableLiveData<CustomerLocation>()
    var customerLocationError = MutableLiveData<Error>()

    var salesDistrictResponse = MutableLiveData<List<Districts>>()

    var createInfluencerResponse = MutableLiveData<RemoteStatus>()
    /**
     * Also set when getDistrict fails.
     */
    var createInfluencerError = MutableLiveData<Error>()

    var influencerDetailsResponse = MutableLiveData<InfluencerCustomerItem>()

    /**
     * Each request reassigns this, so onCleared disposes only the most recently started request.
     */
    private lateinit var subscription: Disposable

    fun fetchInfluencerDataSet() {
        // Token and user id may be null here; they are passed to the API unchanged instead of
        // being checked.
        val token = PrefHelper.getToken(getApplication())?.accessToken
        val userId = PrefHelper.getUser(getApplication())?.id

        val influencerType = ApiServiceInterface.create(getApplication())
            .getInfluencer(token, userId)

        val state: Observable<ResultSet<States>> = ApiServiceInterface.create(getApplication())
            .getStates(token)

        val salesOffice: Observable<ResultSet<SalesOffice>> = ApiServiceInterface.create(getApplication())
            .salesOffice(token, userId)

        // zip emits only once all three sources have emitted, pairing their first items; an error
        // from any one fails the whole result and goes to influencerDataSetError.
        subscription = Observable.zip(
            influencerType,
            state,
            salesOffice,
            Function3 { influencerType, state, salesOffice ->
                Triple(
                    influencerType.data.orEmpty(),
                    state.data.orEmpty(),
                    salesOffice.data.orEmpty()
                )
            }
        )
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe({
                influencerDataSetResponse.value = it
            }, {
                influencerDataSetError.value = ErrorUtil(it, localeWrapContext).error
            })
    }

    /**
     * Updates when action is "action_update" and creates otherwise ("action_edit", the callers'
     * create action); either outcome lands in createInfluencerResponse or createInfluencerError.
     */
    fun createOrUpdateInfluencer(action: String?, businessId: String?, param: JsonObject) {

        // A response is posted as is, whether it reports success or not; only a thrown error
        // reaches createInfluencerError.
        subscription = getObservableByAction(action, businessId, param)
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe({
                createInfluencerResponse.value = it
            }, {
                createInfluencerError.value = ErrorUtil(it, localeWrapContext).error
            })
    }

    private fun getObservableByAction(
        action: String?,
        businessId: String?,
        params: JsonObject
    ): Observable<RemoteStatus> {
        val token = PrefHelper.getToken(getApplication())?.accessToken

        // Any action other than exactly "action_update", including null, takes the create path, and
        // businessId is then ignored.
        return if (action == "action_update")
            ApiServiceInterface.create(getApplication())
                .updateInfluencer(
                    token,
                    businessId,
                    params)
        else
            ApiServiceInterface.create(getApplication())
                .createInfluencer(
                    token,
                    params)

    }
    fun getInfluencer(businessId: Int) {
        val token = PrefHelper.getToken(getApplication())?.accessToken
        val userId = PrefHelper.getUser(getApplication())?.id

        val asi = ApiServiceInterface.create(getApplication())
        subscription = asi
            .getInfluencerDetails(token!!, userId, businessId)
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe({
                influencerDetailsResponse.value = it
            }, {
                influencerDataSetError.value = ErrorUtil(it, localeWrapContext).error
            })
    }

    fun getDistrict(salesOffice: Int) {
        val token = PrefHelper.getToken(getApplication())?.accessToken
        val userId = PrefHelper.getUser(getApplication())?.id

        val asi = ApiServiceInterface.create(getApplication())
        // Same token precondition as getInfluencer; the districts list is taken from the
        // ResultSet's data without defaulting to empty.
        subscription = asi.getSalesDistricts(token!!, userId, salesOffice)
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe({
                salesDistrictResponse.value = it.data
            }, {
                createInfluencerError.value = ErrorUtil(it, localeWrapContext).error
            })
    }

    override fun onCleared() {
        // Without this check, clearing a view model that never started a request would throw
        // UninitializedPropertyAccessException.
        if (::subscription.isInitialized)
            subscription.dispose()
        super.onCleared()
    }

    override fun onDestroy(lifecycleOwner: LifecycleOwner) {
        // Removes observers belonging to the given owner from these LiveData fields so that a
        // destroyed owner receives no further values.
        influencerDataSetResponse.removeObservers(lifecycleOwner)
        influencerDataSetError.removeObservers(lifecycleOwner)
        salesDistrictResponse.removeObservers(lifecycleOwner)
        createInfluencerResponse.removeObservers(lifecycleOwner)
        createInfluencerError.removeObservers(lifecycleOwner)
        influencerDetailsResponse.removeObservers(lifecycleOwner)
    }

    fun getCustomerLocation(customerId: Int) {
        val token = PrefHelper.getToken(getApplication())?.accessToken
        val userId = PrefHelper.getUser(getApplication())?.id

        val asi = ApiServiceInterface.create(getApplication())
        // Same token precondition as getInfluencer; the dealer response itself is posted to
        // customerLocationResponse.
        subscription = asi.getDealer(token!!, userId, customerId)
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe({
                customerLocationResponse.value = it
            }, {
                customerLocationError.value = ErrorUtil(it, localeWrapContext).error
            })
    }

}
