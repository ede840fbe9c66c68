/*
 * Loads the feedback list for the stored user and publishes the outcome through two LiveData
 * fields. feedback() reads the access token and user id from PrefHelper, runs the request on the
 * IO scheduler and, on the main thread, sets either the response data or an ErrorUtil-built Error.
 * The fragment calls feedback() on start and on button click, and calls onDestroy to detach its
 * observers.
 */
package com.lorriro.tez.screen.ui.general.suggestions

import android.app.Application
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.MutableLiveData
import com.lorriro.tez.data.ErrorUtil
import com.lorriro.tez.data.response.Error
import com.lorriro.tez.data.rest.ApiServiceInterface
import com.lorriro.tez.model.Feedback
import com.lorriro.tez.screen.base.BaseViewModel
import com.lorriro.tez.util.PrefHelper
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.Disposable
import io.reactivex.schedulers.Schedulers

class SuggestionFeedbackViewModel(application: Application) : BaseViewModel(application) {

    /**
     * Each feedback() call overwrites this with the newest request, so onCleared disposes only
     * that one.
     */
    lateinit var subscription: Disposable
    var competitorResponse: MutableLiveData<List<Feedback>> = MutableLiveData()
    var competitorError: MutableLiveData<Error> = MutableLiveData()

    fun feedback() {
        // A missing token makes accessToken!! throw before any request is made; a null suId is
        // passed on as is.
        val accessToken = PrefHelper.getToken(getApplication())?.accessToken
        val suId = PrefHelper.getUser(getApplication())?.id
        subscription = ApiServiceInterface.create(getApplication())
            .feedback(accessToken!!, suId)
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe({
                competitorResponse.value = it.data
            }, {
                competitorError.value = ErrorUtil(it,getLocaleWrapContext()).getError()
            })
    }

    override fun onDestroy(lifecycleOwner: LifecycleOwner) {
        competitorResponse.removeObservers(lifecycleOwner)
        competitorError.removeObservers(lifecycleOwner)
    }

    override fun onCleared() {
        // The guard is needed because, if feedback() never ran, reading the lateinit field would
        // throw.
        if (::subscription.isInitialized) subscription.dispose()
        super.onCleared()
    }
}
