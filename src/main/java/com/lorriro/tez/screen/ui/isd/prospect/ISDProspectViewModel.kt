/*
 * Loads ISD prospects page by page and sends the conversion, invoice upload and installation
 * status calls to the REST API. Each call reads the stored token, and the user id where needed,
 * from PrefHelper. Every call runs on the io scheduler and posts either its result or an
 * ErrorUtil-built error to a pair of LiveData fields on the main thread, which the screen
 * observes. The list call keeps its own disposable, so a new page or search cancels the previous
 * one. onCleared disposes whatever is still held when the ViewModel ends.
 */
package com.lorriro.tez.screen.ui.isd.prospect

import android.app.Application

import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.MutableLiveData

import com.google.gson.JsonObject
import com.lorriro.tez.data.ErrorUtil
import com.lorriro.tez.data.response.ResultSet
import com.lorriro.tez.data.response.Token
import com.lorriro.tez.data.response.User
import com.lorriro.tez.data.rest.ApiServiceInterface
import com.lorriro.tez.model.ProspectBusinessItem
import com.lorriro.tez.model.isd.CustomerCreateResponse
import com.lorriro.tez.model.isd.ISDProductInstallation
import com.lorriro.tez.screen.base.BaseViewModel
import com.lorriro.tez.util.PrefHelper

import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.Disposable
import io.reactivex.schedulers.Schedulers

import java.io.File

import okhttp3.MediaType.Companion.toMediaTypeOrNull
import okhttp3.MultipartBody
import okhttp3.RequestBody

class ISDProspectViewModel(application: Application) : BaseViewModel(application) {
    companion object {
        /**
         * Page size sent with every prospect list request, alongside the caller's page index.
         */
        const val COUNT_PER_PAGE = 10
    }

    /**
     * Each successful page replaces this value rather than adding to it, so an observer that shows
     * several pages must keep the earlier ones itself.
     */
    var prospectResponse = MutableLiveData<List<ProspectBusinessItem>>()
    var prospectError = MutableLiveData<com.lorriro.tez.data.response.Error>()

    var convertProspectResponse = MutableLiveData<CustomerCreateResponse>()
    var convertProspectError = MutableLiveData<com.lorriro.tez.data.response.Error>()

    var invoiceUpdateResponse = MutableLiveData<CustomerCreateResponse>()
    var invoiceUpdateError = MutableLiveData<com.lorriro.tez.data.response.Error>()

    var installationStatusReponse = MutableLiveData<ISDProductInstallation>()
    var installationStatusError = MutableLiveData<com.lorriro.tez.data.response.Error>()


    /**
     * Holds only the most recent call other than the list; starting one overwrites it, so
     * onCleared disposes only the last one and earlier calls keep running.
     */
    private lateinit var subscription: Disposable

    /** The latest list request, disposed when the next page or search is asked for. */
    private var listSubscription: Disposable? = null

    /**
     * A missing token or user is not checked here; the request then goes out with a null access
     * token or user id.
     */
    fun getProspects(pageIndex: Int, search: String = "") {
        val token: Token? = PrefHelper.getToken(getApplication())
        val accessToken = token?.accessToken
        val user: User? = PrefHelper.getUser(getApplication())
        val userId: Int? = user?.id

        // Cancelling the earlier request stops a slow older page or search from arriving after the
        // newer one and overwriting prospectResponse with stale data.
        listSubscription?.dispose()
        listSubscription = ApiServiceInterface.create(getApplication())
                .getProspectsISD(
                        accessToken,
                        userId,
                        pageIndex,
                        COUNT_PER_PAGE,
                        search
                )
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(
                        { results: ResultSet<ProspectBusinessItem> ->
                            prospectResponse.value = results.data

                        },
                        { e ->
                            prospectError.value = ErrorUtil(e, getLocaleWrapContext()).error
                        }
                )
    }

    fun convertProspectAsCustomer(prospectId: String?, params: JsonObject) {
        val token: Token? = PrefHelper.getToken(getApplication())
        val accessToken = token?.accessToken
        subscription = ApiServiceInterface.create(getApplication())
                .convertProspectAsCustomerISD(accessToken, prospectId, params)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(
                        { response ->
                            convertProspectResponse.value = response
                        },
                        { error -> convertProspectError.value = ErrorUtil(error, getLocaleWrapContext()).error }
                )
    }

    fun uploadInvoice(orderId: String?, file: File?) {
        var accessToken: String? = null
        val token: Token? = PrefHelper.getToken(getApplication())
        token?.let {
            accessToken = it.accessToken
        }
        var invoice: MultipartBody.Part? = null
        file?.let {
            invoice = MultipartBody.Part.createFormData("file",
                    file.name,
                    RequestBody.create(
                            "image/*".toMediaTypeOrNull(),
                            file))
        }
        subscription = ApiServiceInterface.create(getApplication()).uploadCustomerISDInvoiceCopy(accessToken!!, orderId, invoice)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(
                        { response ->
                            invoiceUpdateResponse.value = response
                        },
                        { error -> invoiceUpdateError.value = ErrorUtil(error, getLocaleWrapContext()).error }
                )
    }


    fun getProductInstallationStatus(model: String?) {
        val token: Token? = PrefHelper.getToken(getApplication())
        val accessToken = token?.accessToken
        val user: User? = PrefHelper.getUser(getApplication())
        val userId: Int? = user?.id
        subscription = ApiServiceInterface.create(getApplication()).getProductInstallationStatus(accessToken, userId, model)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(
                        { response: ISDProductInstallation ->
                            installationStatusReponse.value = response
                        },
                        { error -> installationStatusError.value = ErrorUtil(error, getLocaleWrapContext()).error }
                )
    }

    /**
     * Detaches the observers this lifecycle owner registered on the list, conversion and invoice
     * LiveData pairs.
     */
    override fun onDestroy(lifecycleOwner: LifecycleOwner) {
        prospectResponse.removeObservers(lifecycleOwner)
        prospectError.removeObservers(lifecycleOwner)
        convertProspectResponse.removeObservers(lifecycleOwner)
        convertProspectError.removeObservers(lifecycleOwner)
        invoiceUpdateResponse.removeObservers(lifecycleOwner)
        invoiceUpdateError.removeObservers(lifecycleOwner)
    }

    override fun onCleared() {
        // subscription is set only after one of the non-list calls has run, and reading an unset
        // lateinit property throws, hence the check.
        if (::subscription.isInitialized) {
            subscription.dispose()
        }
        listSubscription?.dispose()
        super.onCleared()
    }

}
