/*
 * Loads one page of orders for the signed-in user on a given date. It publishes either the list or
 * a mapped error through two LiveData fields that a screen observes. getOrders runs the request on
 * an IO thread and delivers the outcome on the main thread, so observers may touch views directly.
 * The latest subscription is kept so onCleared can dispose it, and onDestroy detaches one owner's
 * observers.
 */
package com.lorriro.tez.screen.ui.general.ordermeeting

import android.app.Application

import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.MutableLiveData

import com.lorriro.tez.data.ErrorUtil
import com.lorriro.tez.data.response.Error
import com.lorriro.tez.data.rest.ApiServiceInterface
import com.lorriro.tez.model.OrderItem
import com.lorriro.tez.screen.base.BaseViewModel
import com.lorriro.tez.util.PrefHelper

import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.Disposable
import io.reactivex.schedulers.Schedulers

class OrderMeetingViewModel(application: Application) : BaseViewModel(application) {

    /**
     * Stays unset until getOrders first runs, which is why onCleared checks isInitialized before
     * disposing.
     */
    lateinit var subscription: Disposable

    var orderResponse: MutableLiveData<List<OrderItem>> = MutableLiveData()
    var orderError: MutableLiveData<Error> = MutableLiveData()



    /**
     * Token and user id are read from stored preferences and may be null if nothing is saved; they
     * are passed on unchanged. Every call sends COUNT_PER_PAGE (10) as the page size alongside
     * pageIndex.
     */
    fun getOrders(pageIndex: Int, searchDate: String) {
        subscription = ApiServiceInterface.create(getApplication<Application>())
            .getOrders(
                PrefHelper.getToken(getApplication<Application>())?.accessToken,
                PrefHelper.getUser(getApplication<Application>())?.id,
                searchDate,
                pageIndex,
                COUNT_PER_PAGE
            )
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe(
                { result -> orderResponse.value = result.data },
                { error -> orderError.value = ErrorUtil(error, getLocaleWrapContext()).error })
    }


    /**
     * The caller passes itself as owner so only its own observers are removed.
     */
    override fun onDestroy(lifecycleOwner: LifecycleOwner) {
        orderResponse.removeObservers(lifecycleOwner)
        orderError.removeObservers(lifecycleOwner)

    }

    override fun onCleared() {
        if (this::subscription.isInitialized) subscription.dispose()
        super.onCleared()
    }

    companion object {
        const val COUNT_PER_PAGE = 10
    }

}
