/*
 * Fetches one page of notifications for the stored user and publishes either the list or a mapped
 * error through two LiveData fields. getNotifications reads the access token and user id from
 * preferences and builds an API service. It then cancels any request still pending, runs the call
 * on an IO thread and delivers the outcome on the main thread. onDestroy detaches a given owner's
 * observers, and onCleared disposes the last request.
 */
package com.lorriro.tez.screen.ui.general.notification

import android.app.Application
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.MutableLiveData
import com.lorriro.tez.data.ErrorUtil
import com.lorriro.tez.data.rest.ApiServiceInterface
import com.lorriro.tez.model.NotificationItem
import com.lorriro.tez.screen.base.BaseViewModel
import com.lorriro.tez.util.PrefHelper
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.Disposable
import io.reactivex.schedulers.Schedulers

class NotificationViewModel(application: Application) : BaseViewModel(application) {

    /**
     * Each call disposes the earlier request, so only the latest page or filter delivers.
     */
    lateinit var subscription: Disposable
    var prospectResponse: MutableLiveData<List<NotificationItem>> = MutableLiveData()
    var prospectError: MutableLiveData<com.lorriro.tez.data.response.Error> = MutableLiveData()

    fun getNotifications(pageIndex: Int, filterKey: String) {
        // Token and id may be null when nothing is stored; they are passed to the request
        // unchecked.
        val accessToken: String? = PrefHelper.getToken(getApplication<Application>())?.accessToken
        val id: Int? = PrefHelper.getUser(getApplication<Application>())?.id
        val apiService = ApiServiceInterface.create(getApplication<Application>())
        if (::subscription.isInitialized) subscription.dispose()
        // Page size is fixed at COUNT_PER_PAGE, so pageIndex counts pages of 10 items each.
        subscription = apiService.getNotifications(accessToken, id, pageIndex, COUNT_PER_PAGE, filterKey)
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe(
                { result -> prospectResponse.value = result.data },
                { error -> prospectError.value = ErrorUtil(error, localeWrapContext).error }
                            )
    }

    override fun onDestroy(lifecycleOwner: LifecycleOwner) {
        // Only observers bound to this owner are removed; observers of other owners stay attached.
        prospectResponse.removeObservers(lifecycleOwner)
        prospectError.removeObservers(lifecycleOwner)
    }

    override fun onCleared() {
        // The guard is needed because the lateinit field stays unset if getNotifications was never
        // called, and reading it would throw.
        if (::subscription.isInitialized) {
            subscription.dispose()
        }

        super.onCleared()
    }

    companion object {
        const val COUNT_PER_PAGE = 10
    }

}
