/*
 * Fetches influencer customers of a given type from the REST API and publishes the outcome through
 * two LiveData fields that the fragment observes. Each call builds the request with the stored
 * access token and user id, runs it on the io scheduler and delivers the result on the main
 * thread. The result sets either the response list or an Error built by ErrorUtil.
 */
package com.lorriro.tez.screen.ui.general.influencerlist

import android.app.Application

import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.MutableLiveData

import com.lorriro.tez.data.ErrorUtil
import com.lorriro.tez.data.rest.ApiServiceInterface
import com.lorriro.tez.model.InfluencerCustomerItem
import com.lorriro.tez.screen.base.BaseViewModel
import com.lorriro.tez.util.PrefHelper

import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.Disposable
import io.reactivex.schedulers.Schedulers

class InfluencerListViewModel(application: Application) : BaseViewModel(application) {
    var influencerCustomersResponse = MutableLiveData<List<InfluencerCustomerItem>>()

    var influencerCustomersError = MutableLiveData<com.lorriro.tez.data.response.Error>()

    /**
     * Each getInfluencerCustomers call overwrites this field, so onCleared can dispose only the
     * newest request.
     */
    private lateinit var subscription: Disposable

    fun getInfluencerCustomers(type:Int) {
        val context = getApplication<Application>()
        // The token and user id reach the API as they are, including null when PrefHelper has none
        // stored.
        subscription = ApiServiceInterface.create(context)
            .getInfluencerCustomers(
                PrefHelper.getToken(context)?.accessToken,
                PrefHelper.getUser(context)?.id,type)
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe(
                { result -> influencerCustomersResponse.value = result.data
                },
                { throwable ->
                    influencerCustomersError.value =
                        ErrorUtil(
                            throwable,
                            localeWrapContext
                        ).error
                }
            )
    }

    override fun onCleared() {
        // The check covers a view model that is cleared before any fetch has started.
        if (::subscription.isInitialized) {
            subscription.dispose()
        }
        super.onCleared()
    }

    /**
     * Only this owner's observers are removed, and the stored values remain, so an owner that
     * observes again receives the last list or error.
     */
    override fun onDestroy(lifecycleOwner: LifecycleOwner) {
        influencerCustomersResponse.removeObservers(lifecycleOwner)
        influencerCustomersError.removeObservers(lifecycleOwner)
    }
}
