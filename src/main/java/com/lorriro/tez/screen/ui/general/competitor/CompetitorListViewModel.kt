/*
 * Loads the competitor list for the signed-in user and publishes either the list or a converted
 * Error through two LiveData fields. The request runs on the IO scheduler, and its result is
 * delivered on the main thread, which is why the fields are set through value. onCleared disposes
 * the latest subscription, and onDestroy removes one owner's observers.
 */
package com.lorriro.tez.screen.ui.general.competitor

import android.app.Application
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.MutableLiveData
import com.lorriro.tez.data.ErrorUtil
import com.lorriro.tez.data.response.Error
import com.lorriro.tez.data.rest.ApiServiceInterface
import com.lorriro.tez.model.CompetitorList
import com.lorriro.tez.screen.base.BaseViewModel
import com.lorriro.tez.util.PrefHelper
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.Disposable
import io.reactivex.schedulers.Schedulers

class CompetitorListViewModel(application: Application) : BaseViewModel(application) {

    lateinit var subscription: Disposable

    var competitorResponse =
        MutableLiveData<List<CompetitorList>>()
    var competitorError = MutableLiveData<Error>()

    fun competitor() {
        subscription =
            ApiServiceInterface.create(getApplication()).competitor(
                PrefHelper.getToken(getApplication())?.accessToken!!,
                PrefHelper.getUser(getApplication())?.id
            )
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(
                    { result -> competitorResponse.value = result.data },
                    { error ->
                        run {
                            competitorError.value = ErrorUtil(error,localeWrapContext).error
                        }
                    }
                )
    }

    override fun onDestroy(lifecycleOwner: LifecycleOwner) {
        competitorResponse.removeObservers(lifecycleOwner)
        competitorError.removeObservers(lifecycleOwner)
    }

    override fun onCleared() {
        // The isInitialized guard keeps onCleared from reading an unassigned lateinit property if
        // competitor() never ran.
        if (::subscription.isInitialized) subscription?.dispose()
        super.onCleared()
    }
}
