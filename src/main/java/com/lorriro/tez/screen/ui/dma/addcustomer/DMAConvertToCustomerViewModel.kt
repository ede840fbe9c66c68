/*
 * Sends the convert-to-customer requests for the DMA screens and exposes their results as LiveData
 * for a fragment to observe. Each public method reads the stored access token from PrefHelper and
 * builds a call through ApiServiceInterface.Factory. The call runs on the IO scheduler, and the
 * success value or ErrorUtil-mapped error is posted on the main thread. Creating a customer and
 * uploading invoice copies both report failures through createOpportunityError, while fetching
 * customer details has its own error LiveData. The single subscription field holds the latest call
 * for disposal in onCleared.
 */
package com.lorriro.tez.screen.ui.dma.addcustomer

import android.app.Application

import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.MutableLiveData

import com.lorriro.tez.data.ErrorUtil
import com.lorriro.tez.data.response.Error
import com.lorriro.tez.data.response.RemoteStatus
import com.lorriro.tez.data.response.Token
import com.lorriro.tez.data.response.User
import com.lorriro.tez.data.rest.ApiServiceInterface
import com.lorriro.tez.model.dma.OpportunityToCustomer
import com.lorriro.tez.model.dma.ProspectToOpportunityResponse
import com.lorriro.tez.screen.base.BaseViewModel
import com.lorriro.tez.util.PrefHelper

import io.reactivex.Observable
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.Disposable
import io.reactivex.schedulers.Schedulers

import java.io.File

import okhttp3.MediaType.Companion.toMediaTypeOrNull
import okhttp3.MultipartBody
import okhttp3.RequestBody

class DMAConvertToCustomerViewModel (application: Application): BaseViewModel(application) {

    /**
     * Each request method overwrites this field, so onCleared disposes only the call started most
     * recently.
     */
    lateinit var subscription: Disposable

    var createOpportunityResponse: MutableLiveData<ProspectToOpportunityResponse> = MutableLiveData()
    var createOpportunityError: MutableLiveData<Error> = MutableLiveData()

    var invoiceResponse: MutableLiveData<RemoteStatus> = MutableLiveData()

    var opportunityDetailResponse: MutableLiveData<OpportunityToCustomer> = MutableLiveData()
    var opportunityDetailsError: MutableLiveData<Error> = MutableLiveData()

    /**
     * action picks the observable through getObservableByAction, and the response or mapped error
     * arrives on the main thread.
     */
    fun createCustomer(action: String?, opportunityId:String?, params: OpportunityToCustomer) {
        subscription = getObservableByAction(action, opportunityId, params)
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe(
                {
                    createOpportunityResponse.value = it
                },
                {
                    createOpportunityError.value = ErrorUtil(it, localeWrapContext).getError()
                }
            )
    }

    fun uploadCustomerDMAInvoiceCopy(orderId: String?, files: List<File>?) {

        val token: Token? = PrefHelper.getToken(getApplication())
        val accessToken = token?.accessToken
        val list: ArrayList<MultipartBody.Part> = ArrayList()
        var x = 0
        // files must not be null, or !! throws before any request is made. An empty list still
        // sends the upload with no parts.
        val fileSize =files!!.size
        while (x < fileSize) {
            val surveyBody = RequestBody.create("image/*".toMediaTypeOrNull(), files[x])
            list.add(MultipartBody.Part.createFormData("file$x", files[x].name, surveyBody))
            x += 1
        }


        subscription = ApiServiceInterface.Factory.create(getApplication()).uploadCustomerDMAInvoiceCopy(accessToken, orderId, list)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(
                        {
                            invoiceResponse.value = it
                        },
                        {
                            // Upload failures go to createOpportunityError rather than a separate
                            // LiveData, so the create-customer error observer also receives them.
                            createOpportunityError.value = ErrorUtil(it, localeWrapContext).getError()
                        }
                )
    }


    fun getCustomer(customerId: Int?) {
        val token: Token? = PrefHelper.getToken(getApplication())
        val accessToken = token?.accessToken
        val user: User? = PrefHelper.getUser(getApplication())
        val dmaId = user?.id

        val apiServiceInterface: ApiServiceInterface = ApiServiceInterface.Factory.create(getApplication())


        // A missing stored token throws here through !! before the call is made. A null dmaId or
        // customerId is passed on unchanged.
        subscription = apiServiceInterface.getCustomerDetailsDMA(accessToken!!, dmaId, customerId)
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe(
                {
                    opportunityDetailResponse.value = it

                },
                {
                    opportunityDetailsError.value = ErrorUtil(it, localeWrapContext).getError()

                }
            )


    }

    private fun getObservableByAction(action: String?, prospectId: String?,
                                      params: OpportunityToCustomer): Observable<ProspectToOpportunityResponse> {
        val token: Token? = PrefHelper.getToken(getApplication())
        val accessToken = token?.accessToken

        // Both branches issue the same createCustomerDMA call, so the request does not depend on
        // action.
        return if (action == "action_edit") {
            ApiServiceInterface.Factory.create(getApplication()).createCustomerDMA(accessToken, prospectId, params)
        } else ApiServiceInterface.Factory.create(getApplication()).createCustomerDMA(accessToken, prospectId, params)
    }

    override fun onCleared() {
        // The guard covers a ViewModel cleared before any request, when the lateinit field was
        // never set.
        if (this::subscription.isInitialized) {
            subscription.dispose()
        }
        super.onCleared()
    }

    /**
     * Detaches the owner's observers from all five LiveData fields. The subscription keeps running
     * until onCleared.
     */
    override fun onDestroy(lifecycleOwner: LifecycleOwner) {
        createOpportunityResponse.removeObservers(lifecycleOwner)
        createOpportunityError.removeObservers(lifecycleOwner)

        opportunityDetailResponse.removeObservers(lifecycleOwner)
        opportunityDetailsError.removeObservers(lifecycleOwner)

        invoiceResponse.removeObservers(lifecycleOwner)
    }
}
