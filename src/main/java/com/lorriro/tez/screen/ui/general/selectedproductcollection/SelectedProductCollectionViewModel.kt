/*
 * Sends six independent REST requests for the selected-product screen and publishes each outcome
 * to a pair of LiveData fields, one for the decoded response and one for an Error. Every request
 * method follows the same path: it builds an ApiServiceInterface from the application, passes the
 * stored access token and user id plus one argument, runs the call on the io scheduler and
 * delivers the result on the main thread. The methods share no state other than the subscription
 * field, so the screen may call them in any order. The Disposable of the most recent call is kept
 * in that field and disposed when the view model is cleared.
 */
package com.lorriro.tez.screen.ui.general.selectedproductcollection

import android.app.Application

import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.MutableLiveData

import com.lorriro.tez.data.ErrorUtil
import com.lorriro.tez.data.response.RemoteStatus
import com.lorriro.tez.data.response.Error
import com.lorriro.tez.data.rest.ApiServiceInterface
import com.lorriro.tez.model.ProductListItem
import com.lorriro.tez.model.isd.ISDInstallationDetails
import com.lorriro.tez.model.isd.ISDInstallationSRStatus
import com.lorriro.tez.model.isd.ISDProductInstallation
import com.lorriro.tez.model.isd.ProductInstallationInfo
import com.lorriro.tez.screen.base.BaseViewModel
import com.lorriro.tez.util.PrefHelper

import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.Disposable
import io.reactivex.schedulers.Schedulers

/**
 * View model for the selected product collection screen.
 *
 * @constructor
 *
 * @param application {Application} - application
 */
class SelectedProductCollectionViewModel(application: Application) : BaseViewModel(application) {

    /**
     * Each request method reassigns this field. It stays uninitialised until the first call, so
     * onCleared checks isInitialized before disposing it.
     */
    private lateinit var subscription: Disposable
    /**
     * These fields come in pairs, one pair per request method. Only one field of a pair is set per
     * call, so the other keeps its previous value.
     */
    var productRegistrationResponse = MutableLiveData<RemoteStatus>()
    var productRegistrationError = MutableLiveData<Error>()
    var productInstallationResponse = MutableLiveData<RemoteStatus>()
    var productInstallationError = MutableLiveData<Error>()
    var productResponse = MutableLiveData<ProductListItem>()
    var productError = MutableLiveData<Error>()
    var installationStatusReponse = MutableLiveData<ISDProductInstallation>()
    var installationStatusError = MutableLiveData<Error>()
    var installationDetailsReponse = MutableLiveData<ISDInstallationDetails>()
    var installationDetailsError = MutableLiveData<Error>()
    var installationSRStatusReponse = MutableLiveData<ISDInstallationSRStatus>()
    var installationSRStatusError = MutableLiveData<Error>()

    /**
     * Register product
     *
     * @param data {ProductInstallationInfo} - data
     */
    fun productRegistrationCRM(data: ProductInstallationInfo?) {
        // A new API client is built on every call. If PrefHelper has no stored token or user, the
        // safe calls pass null for that argument instead of throwing.
        subscription = ApiServiceInterface.create(
            getApplication()
        ).productRegistrationCRM(
            PrefHelper.getToken(getApplication())?.accessToken,
            PrefHelper.getUser(getApplication())?.id,
            data
        )
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe({
                // observeOn(mainThread) places this callback on the main thread, so value can be
                // assigned directly rather than through postValue.
                productRegistrationResponse.value = it
            }, {
                // Any failure of the request arrives here as a Throwable. It is turned into an
                // Error by ErrorUtil using localeWrapContext, and only the error LiveData changes.
                productRegistrationError.value = ErrorUtil(it, localeWrapContext).error
            })
    }

    /**
     * Installation request of product
     *
     * @param data {ProductInstallationInfo} - data
     */
    fun productInstallationCRM(data: ProductInstallationInfo?) {
        // Same flow as productRegistrationCRM, but it calls productInstallationRequestCRM and
        // reports to the installation pair.
        subscription = ApiServiceInterface.create(
            getApplication()
        ).productInstallationRequestCRM(
            PrefHelper.getToken(getApplication())?.accessToken,
            PrefHelper.getUser(getApplication())?.id,
            data
        )
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe({
                productInstallationResponse.value = it
            }, {
                productInstallationError.value = ErrorUtil(it, localeWrapContext).error
            })
    }

    /**
     * Get product info from serial number
     *
     * @param serialNumber {String} - serial number of product
     */
    fun getProductInfo(serialNumber: String?) {
        // A null serialNumber is forwarded to the API unchanged. The ProductListItem or the Error
        // lands in productResponse or productError.
        subscription = ApiServiceInterface.create(
            getApplication()
        ).getProductInfo(
            PrefHelper.getToken(getApplication())?.accessToken,
            PrefHelper.getUser(getApplication())?.id,
            serialNumber
        )
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe({
                productResponse.value = it
            }, {
                productError.value = ErrorUtil(it, localeWrapContext).error
            })
    }

    /**
     * Get product installation status
     *
     * @param model {String} - product model
     */
    fun getProductInstallationStatus(model: String?) {
        // The model string is sent as given, and the reply is published as an
        // ISDProductInstallation.
        subscription = ApiServiceInterface.create(
            getApplication()
        ).getProductInstallationStatus(
            PrefHelper.getToken(getApplication())?.accessToken,
            PrefHelper.getUser(getApplication())?.id,
            model
        )
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe({
                installationStatusReponse.value = it
            }, {
                installationStatusError.value = ErrorUtil(it, localeWrapContext).error
            })
    }

    /**
     * Get installation details
     *
     * @param business_id {String} - business id
     */
    fun getInstallationDetails(business_id: String?) {
        // business_id is forwarded as received, including null, and the outcome fills the
        // installationDetails pair.
        subscription = ApiServiceInterface.create(
            getApplication()
        ).getInstallationDetails(
            PrefHelper.getToken(getApplication())?.accessToken,
            PrefHelper.getUser(getApplication())?.id,
            business_id
        )
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe({
                installationDetailsReponse.value = it
            }, {
                installationDetailsError.value = ErrorUtil(it, localeWrapContext).error
            })
    }

    /**
     * Get Installation SR status
     *
     * @param srNumber {String} - SR number
     */
    fun getInstallationSRStatus(srNumber: String?) {
        // srNumber goes straight to getInstallationSRStatus, and the reply is published as an
        // ISDInstallationSRStatus.
        subscription = ApiServiceInterface.create(
            getApplication()
        ).getInstallationSRStatus(
            PrefHelper.getToken(getApplication())?.accessToken,
            PrefHelper.getUser(getApplication())?.id,
            srNumber
        )
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe({
                installationSRStatusReponse.value = it
            }, {
                installationSRStatusError.value = ErrorUtil(it, localeWrapContext).error
            })
    }

    /**
     * View model's on destroy event
     *
     * @param lifecycleOwner {LifecycleOwner} - lifecycle owner
     */
    override fun onDestroy(lifecycleOwner: LifecycleOwner) {
        // Detaches observers registered by this lifecycleOwner from the registration and
        // installation LiveData. Observers bound to a lifecycle owner are also removed by LiveData
        // itself once that owner reaches DESTROYED.
        productRegistrationResponse.removeObservers(lifecycleOwner)
        productRegistrationError.removeObservers(lifecycleOwner)
        productInstallationResponse.removeObservers(lifecycleOwner)
        productInstallationError.removeObservers(lifecycleOwner)
    }

    /**
     * View Model's on cleared event
     *
     */
    override fun onCleared() {
        // Disposing stops the last started request from writing into LiveData after the view model
        // is cleared. The isInitialized check avoids an UninitializedPropertyAccessException when
        // no request was ever made.
        if(this::subscription.isInitialized) subscription.dispose()
        super.onCleared()
    }
}
