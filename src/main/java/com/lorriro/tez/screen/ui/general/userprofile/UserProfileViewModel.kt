/*
 * Uploads a new avatar as a multipart request that carries the stored user's id, on an IO thread,
 * with results delivered on the main thread. A success copies the returned image URL into the
 * stored user, saves that user, and posts it to avatarUpdateResponse. A failure is turned into an
 * Error through ErrorUtil and posted to avatarUpdateError. The last request is disposed when the
 * view model is cleared.
 */
package com.lorriro.tez.screen.ui.general.userprofile

import android.app.Application
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.MutableLiveData
import com.lorriro.tez.data.ErrorUtil
import com.lorriro.tez.data.response.Error
import com.lorriro.tez.data.response.ImageUpload
import com.lorriro.tez.data.response.User
import com.lorriro.tez.data.rest.ApiServiceInterface
import com.lorriro.tez.screen.base.BaseViewModel
import com.lorriro.tez.util.PrefHelper
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.Disposable
import io.reactivex.schedulers.Schedulers
import java.io.File
import okhttp3.MediaType.Companion.toMediaTypeOrNull
import okhttp3.MultipartBody
import okhttp3.RequestBody

class UserProfileViewModel(application: Application) : BaseViewModel(application) {

    /**
     * Each call to updateAvatar overwrites this field, so onCleared disposes only the latest
     * request.
     */
    private lateinit var subscription: Disposable
    var avatarUpdateResponse: MutableLiveData<User> = MutableLiveData()
    var avatarUpdateError: MutableLiveData<Error> = MutableLiveData()

    fun updateAvatar(file: File?) {
        val user = PrefHelper.getUser(getApplication())
        val id = user?.id
        val map = HashMap<String, RequestBody>()
        map["user_id"] = ApiServiceInterface.Factory.createReqBody("$id")
        // With no file the part stays null and is passed on as null.
        var img: MultipartBody.Part? = null
        if (file != null) {
            img = MultipartBody.Part.createFormData(
                "avatar",
                file.name,
                RequestBody.create("image/*".toMediaTypeOrNull(), file)
            )
        }
        val api = ApiServiceInterface.Factory.create(getApplication())
        // A stored token with an access token is required, because a missing one makes the `!!`
        // throw before any request is sent.
        subscription = api.updateAvatar(PrefHelper.getToken(getApplication())!!.accessToken!!, map, img)
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe(
                { result ->
                    avatarUpdateResponse.value = getUpdatedUser(result)
                },
                { error ->
                    avatarUpdateError.value = ErrorUtil(error, getLocaleWrapContext()).error
                }
            )
    }

    /**
     * The stored user is updated first and then returned, which is why the fragment can redraw by
     * reading the stored user.
     */
    private fun getUpdatedUser(imageUpload: ImageUpload): User? {
        var user = PrefHelper.getUser(getApplication())
        user?.profileImageUrl = imageUpload.profileImage
        PrefHelper.setUser(getApplication(), user!!.toJsonString())
        return user
    }

    override fun onCleared() {
        // The check is needed because updateAvatar may never have been called, and reading an
        // unset lateinit would throw.
        if (this::subscription.isInitialized) {
            subscription.dispose()
        }
        super.onCleared()
    }

    override fun onDestroy(owner: LifecycleOwner) {
        // This removes every observer tied to this owner, including the two that the fragment
        // registers with itself as owner.
        avatarUpdateResponse.removeObservers(owner)
        avatarUpdateError.removeObservers(owner)
    }
}
