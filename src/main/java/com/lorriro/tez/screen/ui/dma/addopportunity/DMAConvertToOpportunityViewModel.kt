/*
 * Loads opportunity stages and opportunity details, and creates or updates an opportunity through
 * the REST service. It posts each result or Error into its own LiveData for the screen to observe.
 * Each request reads the stored token and user from PrefHelper and runs on the io scheduler.
 * Results are delivered on the main thread. Every request replaces the shared subscription field,
 * and onCleared disposes it.
 */
package com.lorriro.tez.screen.ui.dma.addopportunity

import android.app.Application

import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.MutableLiveData

import com.lorriro.tez.data.ErrorUtil
import com.lorriro.tez.data.response.Error
import com.lorriro.tez.data.response.RemoteStatus
import com.lorriro.tez.data.rest.ApiServiceInterface
import com.lorriro.tez.model.dma.OpportunityStage
import com.lorriro.tez.model.dma.ProspectToOpportunity
import com.lorriro.tez.screen.base.BaseViewModel
import com.lorriro.tez.util.PrefHelper

import io.reactivex.Observable
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.Disposable
import io.reactivex.schedulers.Schedulers

class DMAConvertToOpportunityViewModel(application: Application) : BaseViewModel(application) {
    /**
     * Holds only the most recent request's Disposable, because each fetch or create call
     * overwrites it.
     */
    private lateinit var subscription: Disposable

    var opportunityDataSetResponse: MutableLiveData<List<OpportunityStage>> = MutableLiveData()

    var opportunityResponse: MutableLiveData<RemoteStatus> = MutableLiveData()

    var opportunityDataSetError: MutableLiveData<Error> = MutableLiveData()

    var createOpportunityError: MutableLiveData<Error> = MutableLiveData()

    var opportunityDetailResponse: MutableLiveData<ProspectToOpportunity> = MutableLiveData()

    var opportunityDetailsError: MutableLiveData<Error> = MutableLiveData()

    fun fetchProspectDataSet() {
        val token = PrefHelper.getToken(getApplication())
        val accessToken = token?.accessToken
        val user = PrefHelper.getUser(getApplication())
        val userId = user?.id

        // A missing token or user is passed on as null rather than stopping the call.
        // LiveData.value may only be set on the main thread, which is why results are observed
        // there.
        subscription = ApiServiceInterface.create(getApplication())
            .getOpportunityStages(accessToken,userId)
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe(
                {
                    opportunityDataSetResponse.value = it.data
                },
                {
                    opportunityDataSetError.value = ErrorUtil(it, localeWrapContext).error
                }
            )
    }

    fun createOpportunity(action : String?, prospectId : String?, params : ProspectToOpportunity) {

        // Success posts the RemoteStatus as-is. Any failure is turned by ErrorUtil into an Error
        // on createOpportunityError, which keeps it apart from the stage-loading errors.
        subscription = getObservableByAction(action,prospectId,params)
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe(
                {
                    opportunityResponse.value = it
                },
                {
                    createOpportunityError.value = ErrorUtil(it, localeWrapContext).error
                }
            )
    }

    fun getOpportunity(opportunityId: String?) {
        val token = PrefHelper.getToken(getApplication())
        val accessToken = token?.accessToken
        val userId = PrefHelper.getUser(getApplication())?.id

        val apiService = ApiServiceInterface.create(getApplication())
        subscription = apiService.getDMAOpportunityDetails(accessToken!!,userId,opportunityId)
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe(
                {
                    opportunityDetailResponse.value = it
                },
                {
                    opportunityDetailsError.value = ErrorUtil(it, localeWrapContext).error
                }
            )
    }

    private fun getObservableByAction(
       action: String?,
        prospectId: String?,
        params: ProspectToOpportunity
    ): Observable<RemoteStatus> {
        val token = PrefHelper.getToken(getApplication())

        // Only the exact string "action_edit" selects the first service call. A null action or any
        // other value falls through to the else call.
        return when(action){
            "action_edit" -> ApiServiceInterface.create(getApplication()).createOpportunityDMA(token?.accessToken, prospectId,   params)
            else -> ApiServiceInterface.create(getApplication()).updateOpportunityDMA(token?.accessToken, prospectId, params)
        }
    }

    override fun onCleared() {
        // The check is needed because a lateinit field that was never assigned throws on access.
        // Without it, a screen cleared before any request would crash here.
        if(this::subscription.isInitialized)
            subscription.dispose()
        super.onCleared()
    }

    /**
     * Detaches only the given owner's observers from all six LiveData fields. It does not dispose
     * the running request; that happens in onCleared.
     */
    override fun onDestroy(lifecycleOwner: LifecycleOwner) {

        opportunityDataSetResponse.removeObservers(lifecycleOwner)

        opportunityResponse.removeObservers(lifecycleOwner)

        createOpportunityError.removeObservers(lifecycleOwner)

        opportunityDataSetError.removeObservers(lifecycleOwner)

        opportunityDetailResponse.removeObservers(lifecycleOwner)

        opportunityDetailsError.removeObservers(lifecycleOwner)
    }
}
