/*
 * Loads one beat plan by id and sends beat plan updates to the REST API. Each request runs on the
 * io scheduler and delivers its result on the main thread. Each call writes to its own pair of
 * LiveData, one for success and one for error, and the screen observes those. Both calls share one
 * subscription field, which onCleared disposes.
 */
package com.lorriro.tez.screen.ui.general.editbeatplan

import android.app.Application

import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.MutableLiveData

import com.lorriro.tez.data.ErrorUtil
import com.lorriro.tez.data.response.Error
import com.lorriro.tez.data.response.RemoteStatus
import com.lorriro.tez.data.response.ResultSet
import com.lorriro.tez.data.rest.ApiServiceInterface
import com.lorriro.tez.model.BeatPlan
import com.lorriro.tez.model.NewBeatPlanRequest
import com.lorriro.tez.screen.base.BaseViewModel
import com.lorriro.tez.util.PrefHelper

import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.Disposable
import io.reactivex.functions.Consumer
import io.reactivex.schedulers.Schedulers

class EditBeatPlanViewModel(application: Application) : BaseViewModel(application) {

    /**
     * Each call overwrites this reference, so onCleared disposes only the most recently started
     * request.
     */
    private var subscription: Disposable? = null

    var beatPlanResponse: MutableLiveData<List<BeatPlan>> = MutableLiveData()
    var beatPlanError: MutableLiveData<Error> = MutableLiveData()
    var updatePlanResponse: MutableLiveData<RemoteStatus> = MutableLiveData()
    var updatePlanError: MutableLiveData<Error> = MutableLiveData()

    /**
     * The access token and user id come from PrefHelper; the safe calls pass null when no token or
     * user is stored.
     */
    fun getActiveBeatPlan(beatPlanId: String) {
        subscription = ApiServiceInterface.create(getApplication<Application>())
            .getBeatPlan(
                PrefHelper.getToken(getApplication<Application>())?.accessToken,
                PrefHelper.getUser(getApplication<Application>())?.id,
                beatPlanId
            )
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe(Consumer<ResultSet<BeatPlan>> {
                // Publishes only the data list from the ResultSet wrapper, not the wrapper itself.
                beatPlanResponse.value = it.data
            }, Consumer<Throwable> {
                // ErrorUtil turns the Throwable into an Error using localeWrapContext, so messages
                // follow the app's locale wrapping.
                beatPlanError.value = ErrorUtil(it, localeWrapContext).error
            })
    }

    fun updateBeatPlan(newBeatPlanRequest: NewBeatPlanRequest) {
        subscription = ApiServiceInterface
            .create(getApplication<Application>())
            .updateBeatPlan(
                PrefHelper.getToken(getApplication<Application>())?.accessToken,
                newBeatPlanRequest
            )
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe(Consumer<RemoteStatus> {
                // The whole RemoteStatus is posted so observers can inspect it directly.
                updatePlanResponse.value = it
            }, Consumer<Throwable> {
                updatePlanError.value = ErrorUtil(it, localeWrapContext).error
            })
    }

    override fun onCleared() {
        subscription?.dispose()
        super.onCleared()
    }

    /**
     * Detaches this owner from all four LiveData fields, while the ViewModel and any pending
     * request stay alive.
     */
    override fun onDestroy(lifecycleOwner: LifecycleOwner) {
        beatPlanResponse.removeObservers(lifecycleOwner)
        beatPlanError.removeObservers(lifecycleOwner)
        updatePlanResponse.removeObservers(lifecycleOwner)
        updatePlanError.removeObservers(lifecycleOwner)
    }
}
