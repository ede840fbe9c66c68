/*
 * Loads the selectable feedback subjects and submits a feedback entry with optional images and
 * video as a multipart request. Both calls read the stored access token, run on the IO scheduler
 * and deliver their result on the main thread. Each call has its own response and error LiveData,
 * so an observer can tell a subject-load failure from a submit failure. Both calls write the same
 * subscription field, and onDestroy detaches the given owner from all four LiveData fields.
 */
package com.lorriro.tez.screen.ui.general.suggestions

import android.app.Application
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.MutableLiveData
import com.lorriro.tez.data.ErrorUtil
import com.lorriro.tez.data.response.Error
import com.lorriro.tez.data.response.RemoteStatus
import com.lorriro.tez.data.rest.ApiServiceInterface
import com.lorriro.tez.model.FeedbackSubjectItem
import com.lorriro.tez.screen.base.BaseViewModel
import com.lorriro.tez.util.PrefHelper
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.Disposable
import io.reactivex.schedulers.Schedulers
import java.io.File
import okhttp3.MediaType.Companion.toMediaTypeOrNull
import okhttp3.MultipartBody
import okhttp3.RequestBody

class SuggestionsFeedbackViewModel(application: Application) : BaseViewModel(application) {

    lateinit var subscription: Disposable
    var feedbackSubjectResponse: MutableLiveData<List<FeedbackSubjectItem>> = MutableLiveData()
    var feedbackResponse: MutableLiveData<RemoteStatus> = MutableLiveData()
    var feedbackSubjectError: MutableLiveData<Error> = MutableLiveData()
    var feedbackError: MutableLiveData<Error> = MutableLiveData()

    fun feedbackSubjects() {
        val accessToken = PrefHelper.getToken(getApplication())?.accessToken
        subscription = ApiServiceInterface.create(getApplication())
            .feedbackSubjects(accessToken!!)
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe({
                feedbackSubjectResponse.value = it.data
            }, {
                feedbackSubjectError.value = ErrorUtil(it,getLocaleWrapContext()).getError()
            })
    }

    /**
     * Text fields become request-body parts, images become indexed form-data parts and videos a
     * single "video" part. All of them go to one API call whose RemoteStatus or mapped Error lands
     * in feedbackResponse or feedbackError.
     */
    fun feedback(subjectId: String, description: String, serialNumber: String?,files: List<File>?,selectedVideoList:List<File>) {
        val reqBodyList = HashMap<String, RequestBody>()
        val filePartList = ArrayList<MultipartBody.Part>()
        var videoPart:MultipartBody.Part? = null

       // Each iteration replaces videoPart, so the part sent is built from the last file in the
       // list; an empty list leaves it null.
       selectedVideoList.forEach { file ->
            val videoRqFile = RequestBody.create("video/*".toMediaTypeOrNull(), file)
            videoPart = MultipartBody.Part.createFormData("video", file.name, videoRqFile)
        }

        with(reqBodyList) {
            put("subject", ApiServiceInterface.createReqBody(subjectId))
            // The description is trimmed before sending, so "  slow app " becomes "slow app"; a
            // null serialNumber is sent as an empty string.
            put("description", ApiServiceInterface.createReqBody(description.trim()))
            put("serial_number", ApiServiceInterface.createReqBody(serialNumber ?: ""))

        }


        // files must be non-null or files!! throws. Parts are named by position, so [a.jpg, b.jpg]
        // yields "file0" and "file1".
        files!!.forEachIndexed { index, file ->
            val requestFile = RequestBody.create("image/*".toMediaTypeOrNull(), file)
            filePartList.add(MultipartBody.Part.createFormData("file${index}", file.name, requestFile))
        }
        val accessToken = PrefHelper.getToken(getApplication())?.accessToken
        // Overwrites any subscription stored by feedbackSubjects, so only the latest request is
        // disposed in onCleared.
        subscription = ApiServiceInterface.create(getApplication())
            .feedback(accessToken!!, reqBodyList,filePartList,videoPart)
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe({
                feedbackResponse.value = it
            }, {
                feedbackError.value = ErrorUtil(it,getLocaleWrapContext()).getError()
            })
    }

    override fun onCleared() {
        // The guard is needed because, if neither request ever started, reading the lateinit field
        // would throw.
        if (::subscription.isInitialized) subscription.dispose()
        super.onCleared()
    }

    override fun onDestroy(lifecycleOwner: LifecycleOwner) {
        feedbackSubjectResponse.removeObservers(lifecycleOwner)
        feedbackResponse.removeObservers(lifecycleOwner)
        feedbackError.removeObservers(lifecycleOwner)
        feedbackSubjectError.removeObservers(lifecycleOwner)
    }
}
