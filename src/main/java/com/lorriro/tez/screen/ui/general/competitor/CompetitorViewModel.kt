/*
 * Loads the user's competitor list and submits a new competitor record through the REST service,
 * the record going as a multipart upload of text fields, images and a video. Both calls read the
 * access token and user id from PrefHelper, run on the io scheduler and deliver on the main
 * thread. Success lands in competitorListResponse or competitorResponse. Failures are turned by
 * ErrorUtil into an Error posted to the matching error LiveData. The latest request is held in one
 * Disposable that onCleared disposes, and onDestroy detaches one owner's observers from all four
 * LiveData.
 */
package com.lorriro.tez.screen.ui.general.competitor

import android.app.Application
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.MutableLiveData
import com.lorriro.tez.data.ErrorUtil
import com.lorriro.tez.data.response.Error
import com.lorriro.tez.data.response.RemoteStatus
import com.lorriro.tez.data.rest.ApiServiceInterface
import com.lorriro.tez.model.Competitor
import com.lorriro.tez.screen.base.BaseViewModel
import com.lorriro.tez.util.PrefHelper
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.Disposable
import io.reactivex.schedulers.Schedulers
import java.io.File
import okhttp3.MediaType.Companion.toMediaTypeOrNull
import okhttp3.MultipartBody
import okhttp3.RequestBody

class CompetitorViewModel(application: Application) : BaseViewModel(application) {

    /**
     * Nullable because it is set straight from the response's data field.
     */
    var competitorListResponse: MutableLiveData<List<Competitor>?> = MutableLiveData()

    var competitorResponse: MutableLiveData<RemoteStatus> = MutableLiveData()
    var competitorListError: MutableLiveData<Error> = MutableLiveData()
    var competitorError: MutableLiveData<Error> = MutableLiveData()

    /**
     * Holds only the most recent request, since each call to competitorList or createCompetitor
     * replaces it. onCleared checks isInitialized because neither call may have run.
     */
    private lateinit var subscription: Disposable


    fun competitorList() {

        val token = PrefHelper.getToken(getApplication())?.accessToken
        val user = PrefHelper.getUser(getApplication())?.id


        subscription = ApiServiceInterface.create(getApplication()).competitorDetails(token!!, user)
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe(
                { result -> competitorListResponse.value = result.data },
                {
                    // ErrorUtil builds the Error from the throwable together with
                    // localeWrapContext from the base class.
                    competitorListError.value = ErrorUtil(
                            it,
                            localeWrapContext
                    ).getError()
                }
            )
    }

    /**
     * Sends text fields as request bodies, images as parts named file, file1, file2 and so on, and
     * at most one video part. The video part is null when selectedVideoList is empty, and files
     * must be non-null.
     */
    fun createCompetitor(competitorId: Int?, productId: Int?, description: String, brandName: String, activityType: String, files: List<File>?, selectedVideoList: List<File>) {
        val user = PrefHelper.getUser(getApplication())?.id
        val map = HashMap<String, RequestBody>()

        map["user_id"] = ApiServiceInterface.createReqBody(user.toString())
        map["competitor_id"] = ApiServiceInterface.createReqBody(competitorId.toString())
        // A productId of 0 is sent as an empty value, and any other value as its toString text.
        map["product_id"] = ApiServiceInterface.createReqBody(if (productId == 0) "" else productId.toString())
        map["description"] = ApiServiceInterface.createReqBody(description.trim())
        map["other_brand_name"] = ApiServiceInterface.createReqBody(brandName.trim())
        map["activity_type"] = ApiServiceInterface.createReqBody(activityType.trim())

        // Create MultipartBody.Part using file request-body, file name and part name; only the last video is kept
        var part2: MultipartBody.Part? = null
        for (i in selectedVideoList.indices) {
            val requestFile2 = RequestBody.create("video/*".toMediaTypeOrNull(), selectedVideoList[i])
            part2 = MultipartBody.Part.createFormData("video", selectedVideoList[i].name, requestFile2)
        }
        val parts: MutableList<MultipartBody.Part> = ArrayList()

        for (i in files!!.indices) {

            // The first image takes the bare name "file" and later ones append their index, so
            // three images give file, file1 and file2.
            val index = if (i == 0) "" else i.toString()

            val requestFile = RequestBody.create("image/*".toMediaTypeOrNull(), files[i])

            // Create MultipartBody.Part using file request-body, file name and part name
            parts.add(MultipartBody.Part.createFormData("file$index", files[i].name, requestFile))
        }

        val token = PrefHelper.getToken(getApplication())?.accessToken
        subscription = ApiServiceInterface.create(getApplication()).createCompetitorRecord(token!!, user, map, parts, part2)
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe(
                { result -> competitorResponse.value = result },
                {
                    competitorError.value = ErrorUtil(
                            it,
                            localeWrapContext
                    ).getError()
                }
            )
    }

    /**
     * Disposing cancels a pending request so its callbacks don't write LiveData after the
     * ViewModel is cleared.
     */
    override fun onCleared() {
        if (this::subscription.isInitialized) subscription.dispose()
        super.onCleared()
    }

    /**
     * Removes only the observers registered by lifecycleOwner, and the stored values stay for any
     * later observer.
     */
    override fun onDestroy(lifecycleOwner: LifecycleOwner) {
        competitorListResponse.removeObservers(lifecycleOwner)
        competitorResponse.removeObservers(lifecycleOwner)
        competitorError.removeObservers(lifecycleOwner)
        competitorListError.removeObservers(lifecycleOwner)

    }

}
