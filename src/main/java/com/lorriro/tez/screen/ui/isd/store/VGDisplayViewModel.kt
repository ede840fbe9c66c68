/*
 * Loads hygiene records, product groups, division products and scanned product info, and sends new
 * or updated hygiene records and display images, each through a service built by
 * ApiServiceInterface.create. Each request reads the access token and user id from PrefHelper and
 * runs on the io scheduler. Its result, or an Error built by ErrorUtil, is delivered on the main
 * thread to that request's pair of MutableLiveData. All requests share one subscription field,
 * which each new call overwrites, so onCleared disposes only the request it holds at that moment.
 */
package com.lorriro.tez.screen.ui.isd.store

import android.app.Application
import android.content.Context

import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.MutableLiveData

import com.lorriro.tez.data.ErrorUtil
import com.lorriro.tez.data.response.Error
import com.lorriro.tez.data.response.RemoteStatus
import com.lorriro.tez.data.rest.ApiServiceInterface
import com.lorriro.tez.model.ISDHygieneResponse
import com.lorriro.tez.model.ProductGroupItem
import com.lorriro.tez.model.ScannedProductListItem
import com.lorriro.tez.model.isd.ISDStoreProductDivision
import com.lorriro.tez.model.isd.PostHygieneRecord
import com.lorriro.tez.model.isd.PostHygieneRecordResponse
import com.lorriro.tez.model.isd.UpdateHygieneRecord
import com.lorriro.tez.screen.base.BaseViewModel
import com.lorriro.tez.util.PrefHelper

import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.Disposable
import io.reactivex.schedulers.Schedulers

import java.io.File

import okhttp3.MediaType.Companion.toMediaTypeOrNull
import okhttp3.MultipartBody
import okhttp3.RequestBody

class VGDisplayViewModel(application: Application) : BaseViewModel(application) {

    /**
     * Holds the Disposable of the most recent request. Each call replaces it, so earlier requests
     * are no longer reachable through this field. It stays unset until the first request is made.
     */
    private lateinit var subscription: Disposable

    /**
     * Each response LiveData below is paired with an Error LiveData, and a finished request sets
     * exactly one of its pair.
     */
    var hygieneResponse = MutableLiveData<ISDHygieneResponse>()
    var hygieneError = MutableLiveData<Error>()

    var postHygieneRecordResponse = MutableLiveData<PostHygieneRecordResponse>()
    var postHygieneRecordResponseError = MutableLiveData<Error>()

    var updateHygieneRecordResponse = MutableLiveData<PostHygieneRecordResponse>()
    var updateHygieneRecordResponseError = MutableLiveData<Error>()

    var productResponse = MutableLiveData<ISDStoreProductDivision>()
    var productError = MutableLiveData<Error>()

    var productCategoryResponse = MutableLiveData<List<ProductGroupItem>>()
    var productCategoryError = MutableLiveData<Error>()

    var postVGDisplayImageResponse = MutableLiveData<RemoteStatus>()
    var postVGDisplayImageError = MutableLiveData<Error>()

    var productInfoResponse = MutableLiveData<ScannedProductListItem>()
    var productInfoError = MutableLiveData<Error>()

    /**
     * Removes the given owner's observers from the hygiene, record post and update, product,
     * category and product-info pairs. Observers registered by other owners stay attached.
     */
    override fun onDestroy(lifecycleOwner: LifecycleOwner) {
        hygieneResponse.removeObservers(lifecycleOwner);
        hygieneError.removeObservers(lifecycleOwner);

        postHygieneRecordResponse.removeObservers(lifecycleOwner);
        postHygieneRecordResponseError.removeObservers(lifecycleOwner);

        updateHygieneRecordResponse.removeObservers(lifecycleOwner);
        updateHygieneRecordResponseError.removeObservers(lifecycleOwner);

        productResponse.removeObservers(lifecycleOwner);
        productError.removeObservers(lifecycleOwner);

        productCategoryResponse.removeObservers(lifecycleOwner);
        productCategoryError.removeObservers(lifecycleOwner);

        productInfoResponse.removeObservers(lifecycleOwner);
        productInfoError.removeObservers(lifecycleOwner);
    }

    override fun onCleared() {
        // Reading a lateinit property before it is assigned throws, so this check covers a view
        // model that never started a request.
        if (::subscription.isInitialized) {
            subscription.dispose()
        }
        super.onCleared()
    }

    fun getHygieneRecords () {
        // Both values stay null when no token or user is stored, and they are passed on to the
        // service as null.
        val token = PrefHelper.getToken(getApplication())?.accessToken
        val userId = PrefHelper.getUser(getApplication())?.id

        subscription = ApiServiceInterface.create(getApplication()).getHygieneRecords(token, userId)
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe({
                // observeOn moved this callback to the main thread, so the synchronous value
                // setter can be used instead of postValue.
                hygieneResponse.value = it
            }, {
                hygieneError.value = ErrorUtil(it, getLocaleWrapContext()).error
            })
    }

    fun getProductsGroup() {
        val token = PrefHelper.getToken(getApplication())?.accessToken
        val userId = PrefHelper.getUser(getApplication())?.id

        subscription = ApiServiceInterface.create(getApplication()).getProductsGroup(token, userId)
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe({
                // Only the data list inside the response is published, not the wrapper object.
                productCategoryResponse.value = it.data
            }, {
                productCategoryError.value = ErrorUtil(it, getLocaleWrapContext()).error
            })
    }

    /**
     * divId is passed through unchanged, including when it is null.
     */
    fun getProducts(divId: Int?) {
        val token = PrefHelper.getToken(getApplication())?.accessToken
        val userId = PrefHelper.getUser(getApplication())?.id

        subscription = ApiServiceInterface.create(getApplication()).getDivisionProduct(token, userId, divId)
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe({
                productResponse.value = it
            }, {
                productError.value = ErrorUtil(it, getLocaleWrapContext()).error
            })
    }

    fun postHygieneRecord(groupId: String, productId: String, units: String) {
        val token = PrefHelper.getToken(getApplication())?.accessToken
        // Unlike the read requests, this throws NullPointerException in the caller when no user is
        // stored, before any request is built.
        val userId = PrefHelper.getUser(getApplication())?.id!!
        val postHygieneRecord = PostHygieneRecord(userId, groupId, productId, units)

        subscription = ApiServiceInterface.create(getApplication()).postHygieneRecords(token, postHygieneRecord)
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe({
                postHygieneRecordResponse.value = it
            }, {
                postHygieneRecordResponseError.value = ErrorUtil(it, getLocaleWrapContext()).error
            })
    }

    fun updateHygieneRecord(id: Int, groupId: String, productId: String, units: String) {
        val token = PrefHelper.getToken(getApplication())?.accessToken
        val userId = PrefHelper.getUser(getApplication())?.id!!
        // Same as postHygieneRecord, plus the id of the record being replaced. The call also
        // throws when no user id is stored.
        val updateHygieneRecord = UpdateHygieneRecord(id, userId, groupId, productId, units)

        subscription = ApiServiceInterface.create(getApplication()).updateHygieneRecords(token, updateHygieneRecord)
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe({
                updateHygieneRecordResponse.value = it
            }, {
                updateHygieneRecordResponseError.value = ErrorUtil(it, getLocaleWrapContext()).error
            })
    }

    fun postVGDisplayImage(context: Context?, id: String, files: List<File>?) {
        // When no user is stored, toString on the null id yields the text "null", and that text is
        // sent as the part body.
        val reqIsdId = ApiServiceInterface.createReqBody(PrefHelper.getUser(getApplication())?.id.toString())
        val reqId = ApiServiceInterface.createReqBody(id)
        val token = PrefHelper.getToken(getApplication())?.accessToken

        val fileList = ArrayList<MultipartBody.Part>()
        // files!! throws when the list is null. An empty list gives the range 0..-1, so the loop
        // does not run and the request is sent with no file parts.
        for (i in 0..files!!.size - 1) {
            val parse = "image/*".toMediaTypeOrNull()
            val reqFile = RequestBody.create(parse, files[i])
            // Parts are named "file", "file1", "file2", ...
            val suffix = if (i == 0) "" else i.toString()
            val multipart = MultipartBody.Part.createFormData("file${suffix}", files[i].name, reqFile)
            fileList.add(multipart)
        }

        // token!! makes this the one request that throws when no token is stored, where the other
        // requests would pass null.
        subscription = ApiServiceInterface.create(getApplication())
            .postVGDisplayImage(token!!, reqId, reqIsdId, fileList)
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe({
                postVGDisplayImageResponse.value = it
            }, {
                postVGDisplayImageError.value = ErrorUtil(it, getLocaleWrapContext()).error
            })
    }

    /**
     * serialNumber is forwarded as given. The matched product lands in productInfoResponse, and a
     * failure lands in productInfoError.
     */
    fun getProductInfo(serialNumber: String?) {
        val token = PrefHelper.getToken(getApplication())?.accessToken
        val userId = PrefHelper.getUser(getApplication())?.id

        subscription = ApiServiceInterface.create(getApplication()).getScannedProductInfo(
            token, userId, serialNumber)
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe({
                productInfoResponse.value = it
            }, {
                productInfoError.value = ErrorUtil(it, getLocaleWrapContext()).error
            })
    }
}
