/*
 * Fetches the active beat plans for the stored user through the REST API and publishes either the
 * plan list or a mapped error through two LiveData fields that the fragment observes.
 */
package com.lorriro.tez.screen.ui.general.beatplanlist

import android.app.Application
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.MutableLiveData
import com.lorriro.tez.data.ErrorUtil
import com.lorriro.tez.data.rest.ApiServiceInterface
import com.lorriro.tez.model.BeatPlan
import com.lorriro.tez.screen.base.BaseViewModel
import com.lorriro.tez.util.PrefHelper
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.Disposable
import io.reactivex.schedulers.Schedulers

class BeatPlanListViewModel(application: Application) : BaseViewModel(application) {

    private lateinit var subscription: Disposable

    var beatPlanResponse: MutableLiveData<List<BeatPlan>> = MutableLiveData()

    var beatPlanError: MutableLiveData<com.lorriro.tez.data.response.Error> = MutableLiveData()

    fun getActiveBeatPlan() {
        // Token and user id are passed as null when not stored; the request runs on the io
        // scheduler and results are delivered on the main thread, where setting LiveData.value is
        // allowed.
        subscription = ApiServiceInterface.Factory.create(application)
            .getBeatPlan(PrefHelper.getToken(application)?.accessToken, PrefHelper.getUser(application)?.id)
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe(
                { result -> beatPlanResponse.value = result.data },
                { error -> beatPlanError.value = ErrorUtil(error, localeWrapContext).error }
            )
    }

    override fun onDestroy(lifecycleOwner: LifecycleOwner) {
        this.beatPlanResponse.removeObservers(lifecycleOwner)
    }

    override fun onCleared() {
        // Disposes only the most recent request, and only if a request was ever made.
        if (::subscription.isInitialized) {
            subscription.dispose()
        }
        super.onCleared()
    }

    companion object {

        const val COUNT_PER_PAGE = 10
    }
}
