/*
 * Loads the signed-in user's influencer items from the REST API and publishes the outcome through
 * two LiveData fields, one for the list and one for an Error built by ErrorUtil. getInfluencer
 * reads the token and user id from PrefHelper, runs the request on the io scheduler and delivers
 * results on the main thread so the values can be set directly. The latest subscription is kept so
 * onCleared can dispose of it, and onDestroy lets an owner detach its observers.
 */
package com.lorriro.tez.screen.ui.general.influencer

import android.app.Application
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.MutableLiveData
import com.lorriro.tez.data.ErrorUtil
import com.lorriro.tez.data.response.Error
import com.lorriro.tez.data.rest.ApiServiceInterface
import com.lorriro.tez.model.InfluencerItem
import com.lorriro.tez.screen.base.BaseViewModel
import com.lorriro.tez.util.PrefHelper
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.Disposable
import io.reactivex.schedulers.Schedulers

class InfluencerViewModel(application: Application) : BaseViewModel(application) {

    private lateinit var subscription: Disposable
    var influencerResponse = MutableLiveData<List<InfluencerItem>>()
    var influencerError = MutableLiveData<Error>()

    fun getInfluencer() {
        // Either value is null when nothing is stored, and it is then passed to the API call as
        // null.
        val token: String? = PrefHelper.getToken(getApplication())?.accessToken
        val userId = PrefHelper.getUser(getApplication())?.id

        subscription = ApiServiceInterface.create(getApplication()).getInfluencer(token, userId)
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe(
                { response ->
                    influencerResponse.value = response.data
                },
                { error ->
                    influencerError.value = ErrorUtil(error, getLocaleWrapContext()).getError()
                }
            )
    }

    override fun onCleared() {
        // Guards against onCleared running before getInfluencer has ever set the subscription.
        if (::subscription.isInitialized)
            subscription.dispose()

        super.onCleared()
    }

    override fun onDestroy(lifecycleOwner: LifecycleOwner) {
        influencerResponse.removeObservers(lifecycleOwner)
        influencerError.removeObservers(lifecycleOwner)
    }
}
