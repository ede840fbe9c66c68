/*
 * Fetches a user's orders and meetings for one date and business and hands them to the screen
 * together. Both requests are combined with zip, so the response LiveData receives a single pair
 * only after both have answered. If either request fails, the error LiveData receives one mapped
 * Error and no pair is sent. Work runs on an IO thread and results arrive on the main thread.
 */
package com.lorriro.tez.screen.ui.general.ordermeetingdetails

import android.app.Application

import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.MutableLiveData

import com.lorriro.tez.data.ErrorUtil
import com.lorriro.tez.data.response.Error
import com.lorriro.tez.data.response.ResultSet
import com.lorriro.tez.data.rest.ApiServiceInterface
import com.lorriro.tez.model.MeetingItem
import com.lorriro.tez.model.ProductGroupItem
import com.lorriro.tez.screen.base.BaseViewModel
import com.lorriro.tez.util.PrefHelper

import io.reactivex.Observable
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.Disposable
import io.reactivex.functions.BiFunction
import io.reactivex.schedulers.Schedulers

class OrderMeetingDetailsViewModel(application: Application) : BaseViewModel(application) {
    /**
     * Unset until the first fetch; onCleared checks isInitialized before disposing.
     */
    lateinit var subscription: Disposable

    /**
     * First holds the product groups from the orders call, second the meetings. Either side may be
     * null when that response carries no data.
     */
    var meetingOrderSetResponse: MutableLiveData<Pair<List<ProductGroupItem>?, List<MeetingItem>?>> =
        MutableLiveData()
    var meetingOrderSetSetError: MutableLiveData<Error> = MutableLiveData()

    /**
     * Expects the date as "yyyy-MM-dd", the form the fragment converts to. Token and user id come
     * from preferences and may be null.
     */
    fun fetchOrderMeetingDataSet(date: String, businessId: String) {
        val accessToken = PrefHelper.getToken(getApplication<Application>())?.accessToken
        var userID = PrefHelper.getUser(getApplication<Application>())?.id
        val observableOrder = ApiServiceInterface.create(getApplication<Application>())
            .getMyOrders(
                accessToken,
                userID,
                date,
                businessId
            )

        val observableMeeting = ApiServiceInterface.create(getApplication<Application>())
            .getMyMeetings(
                accessToken,
                userID,
                date,
                businessId
            )

        // Orders and meetings are delivered together as one pair
        subscription = Observable.zip(
            observableOrder,
            observableMeeting,
            BiFunction<ResultSet<ProductGroupItem>, ResultSet<MeetingItem>, Pair<List<ProductGroupItem>?, List<MeetingItem>?>>
            { questions, answers ->
                Pair(questions.data, answers.data)
            })
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe(
                { pair -> meetingOrderSetResponse.value = pair },
                { error -> meetingOrderSetSetError.value = ErrorUtil(error, getLocaleWrapContext()).error }
            )
    }

    /**
     * Disposes the most recently stored request when the view model is discarded.
     */
    override fun onCleared() {
        if (this::subscription.isInitialized) subscription.dispose()
        super.onCleared()
    }

    /**
     * Called from the fragment's onDestroy with the fragment as owner.
     */
    override fun onDestroy(lifecycleOwner: LifecycleOwner) {
        meetingOrderSetResponse.removeObservers(lifecycleOwner)
        meetingOrderSetSetError.removeObservers(lifecycleOwner)
    }


}
