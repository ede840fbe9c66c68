/*
 * Sends a leave request and fetches the signed-in user's profile through the REST service, then
 * publishes each outcome through LiveData for the screen to observe. Both requests read the stored
 * access token from PrefHelper. They run on the io scheduler and deliver their result on the main
 * thread. On success the response LiveData is filled, and on failure ErrorUtil turns the throwable
 * into an Error for the matching error LiveData. Both requests share one subscription field, which
 * onCleared disposes if either request has run.
 */
package com.lorriro.tez.screen.ui.general.applyleave

import android.app.Application
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.MutableLiveData
import com.google.gson.JsonObject
import com.lorriro.tez.data.ErrorUtil
import com.lorriro.tez.data.response.Error
import com.lorriro.tez.data.response.RemoteStatus
import com.lorriro.tez.data.response.User
import com.lorriro.tez.data.rest.ApiServiceInterface
import com.lorriro.tez.screen.base.BaseViewModel
import com.lorriro.tez.util.PrefHelper
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.Disposable
import io.reactivex.schedulers.Schedulers

class ApplyLeaveViewModel(application: Application) : BaseViewModel(application) {

    /**
     * Holds only the subscription of the most recent request, since each call to applyLeave or me
     * assigns it again.
     */
    private lateinit var subscription: Disposable
    var applyLeaveResponse = MutableLiveData<RemoteStatus>()
    var applyLeaveError = MutableLiveData<Error>()

    var meResponse = MutableLiveData<User>()
    var meError = MutableLiveData<Error>()



   /**
    * The strings are sent unchanged under the keys the endpoint expects, so endDate goes out as
    * to_date and typeofLeave as option_type.
    */
   fun applyLeave(date:String,endDate:String,startTime:String,endTime: String,typeofLeave: String,reason: String,)
    {
        val jsonObject = JsonObject()
        // This is null when no user is saved, and the user_id property is then still added, as a
        // JSON null.
        val userId = PrefHelper.getUser(application)?.id
        jsonObject.addProperty("user_id",userId)
        jsonObject.addProperty("date",date)
        jsonObject.addProperty("to_date",endDate)
        jsonObject.addProperty("session_from",startTime)
        jsonObject.addProperty("session_to",endTime)
        jsonObject.addProperty("option_type",typeofLeave)
        jsonObject.addProperty("reason",reason)

        subscription =
            ApiServiceInterface.create(application).applyLeave(
                PrefHelper.getToken(application)?.accessToken,
                jsonObject)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(
                    {
                        // This runs on the main thread because of observeOn, so value can be set
                        // directly instead of through postValue.
                        applyLeaveResponse.value = it
                    },
                    {
                        val errorUtil = ErrorUtil(it, getLocaleWrapContext())
                        applyLeaveError.value = errorUtil.error
                    }
                )
    }




    fun me() {
        // The !! throws a NullPointerException before any request is built if no token is stored.
        val token = PrefHelper.getToken(application)?.accessToken!!
        subscription =
            ApiServiceInterface.create(application).me(token).subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread()).subscribe(
                    {
                        meResponse.value = it.user
                    },
                    {
                        val errorUtil = ErrorUtil(it, getLocaleWrapContext())
                        meError.value = errorUtil.error
                    }
                )
    }

    override fun onCleared() {
        // Reading an unassigned lateinit property would throw, so the check covers a ViewModel
        // cleared before either request was started.
        if(::subscription.isInitialized){
            subscription.dispose()
        }
        super.onCleared()
    }

    override fun onDestroy(lifecycleOwner: LifecycleOwner) {
        applyLeaveResponse.removeObservers(lifecycleOwner)
        applyLeaveError.removeObservers(lifecycleOwner)
    }

}
