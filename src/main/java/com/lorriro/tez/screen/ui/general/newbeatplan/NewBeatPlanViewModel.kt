/*
 * Loads one beat plan and submits new or changed beat plans to the server, publishing each outcome
 * through LiveData for the screen. Each request reads the stored token from PrefHelper, and
 * loading also reads the user id. The network call runs on the io scheduler and results arrive on
 * the main thread, where success and failure go to separate LiveData fields. ErrorUtil turns a
 * failure into an Error. The latest request's Disposable is kept in subscription and disposed in
 * onCleared, and onDestroy detaches a given owner's observers from all four LiveData fields.
 */
package com.lorriro.tez.screen.ui.general.newbeatplan

import android.app.Application
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.MutableLiveData
import com.lorriro.tez.data.ErrorUtil
import com.lorriro.tez.data.response.Error
import com.lorriro.tez.data.response.RemoteStatus
import com.lorriro.tez.data.response.ResultSet
import com.lorriro.tez.data.response.User
import com.lorriro.tez.data.rest.ApiServiceInterface
import com.lorriro.tez.model.BeatPlan
import com.lorriro.tez.model.NewBeatPlanRequestV1
import com.lorriro.tez.screen.base.BaseViewModel
import com.lorriro.tez.util.PrefHelper
import io.reactivex.Observable
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.Disposable
import io.reactivex.functions.Consumer
import io.reactivex.schedulers.Schedulers
import java.io.IOException

class NewBeatPlanViewModel(application: Application) : BaseViewModel(application) {
    companion object {
        /**
         * Action codes for sendBeatPlan. Any value other than ACTION_CREATE_BEAT_PLAN goes to the
         * update call.
         */
        const val ACTION_CREATE_BEAT_PLAN = 1
        const val ACTION_UPDATE_BEAT_PLAN = 2
    }

    /**
     * Declared lateinit, so onCleared checks isInitialized first, which covers the case where no
     * request was ever started.
     */
    private lateinit var subscription: Disposable
    /**
     * Screens observe these four fields. Each response field has a matching error field, and a
     * request sets only one of the two.
     */
    var beatPlanResponse: MutableLiveData<List<BeatPlan>> = MutableLiveData()
    var beatPlanError: MutableLiveData<Error> = MutableLiveData()
    var submitPlanResponse: MutableLiveData<RemoteStatus> = MutableLiveData()
    var submitPlanError: MutableLiveData<Error> = MutableLiveData()


    /**
     * If no token or user is stored, bearer or userId becomes null and is passed to the call as
     * null. The request still runs.
     */
    fun getActiveBeatPlan(beatPlanId: String) {
        val token = PrefHelper.getToken(getApplication())
        val bearer: String? = token?.accessToken
        val user: User? = PrefHelper.getUser(getApplication())
        val userId: Int? = user?.id

        subscription = ApiServiceInterface.create(getApplication())
            .getBeatPlan(bearer, userId, beatPlanId)
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe(object : Consumer<ResultSet<BeatPlan>> {
                override fun accept(response: ResultSet<BeatPlan>) {
                    beatPlanResponse.value = response.data
                }
            }, object : Consumer<Throwable> {
                @Throws(IOException::class)
                override fun accept(throwable: Throwable) {
                    // localeWrapContext comes from BaseViewModel and is passed to ErrorUtil along
                    // with the throwable to build the Error that observers receive.
                    val error = ErrorUtil(throwable, localeWrapContext).error
                    beatPlanError.value = error
                }
            })
    }

    /**
     * The action decides which endpoint getObservableByAction returns. Both endpoints deliver into
     * the same submitPlanResponse and submitPlanError fields.
     */
    fun sendBeatPlan(action: Int, newBeatPlanRequest: NewBeatPlanRequestV1) {

        val observer = getObservableByAction(action, newBeatPlanRequest)

        subscription = observer.subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe(object : Consumer<RemoteStatus> {
                override fun accept(response: RemoteStatus) {
                    submitPlanResponse.value = response
                }
            }, object : Consumer<Throwable> {
                @Throws(IOException::class)
                override fun accept(throwable: Throwable) {
                    val error = ErrorUtil(throwable, localeWrapContext).error
                    submitPlanError.value = error
                }
            })
    }

    private fun getObservableByAction(
        action: Int,
        newBeatPlanRequestV1: NewBeatPlanRequestV1
    ): Observable<RemoteStatus> {
        // For example, action 1 selects submitBeatPlanV1, while action 2 or an unknown value such
        // as 0 selects updateBeatPlanV1. Both send the token as a possibly null bearer.
        return if (action == ACTION_CREATE_BEAT_PLAN) {
            ApiServiceInterface.create(getApplication()).submitBeatPlanV1(
                PrefHelper.getToken(getApplication())?.accessToken,
                newBeatPlanRequestV1
            )
        } else
            ApiServiceInterface.create(getApplication()).updateBeatPlanV1(
                PrefHelper.getToken(getApplication())?.accessToken,
                newBeatPlanRequestV1
            )
    }

    /**
     * Disposing stops a request still running, so its result is never delivered after the view
     * model is cleared.
     */
    override fun onCleared() {
        if (::subscription.isInitialized) subscription.dispose()
        super.onCleared()
    }


    /**
     * Removes observers only for the given owner. Observers registered by other owners stay
     * attached.
     */
    override fun onDestroy(lifecycleOwner: LifecycleOwner) {
        beatPlanResponse.removeObservers(lifecycleOwner)
        beatPlanError.removeObservers(lifecycleOwner)
        submitPlanError.removeObservers(lifecycleOwner)
        submitPlanResponse.removeObservers(lifecycleOwner)
    }
}
