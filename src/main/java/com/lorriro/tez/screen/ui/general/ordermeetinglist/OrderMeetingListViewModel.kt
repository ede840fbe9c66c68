/*
 * Requests one page of order meeting items from ApiServiceInterface, sending the stored access
 * token and user id from PrefHelper with the date, page index and COUNT_PER_PAGE. The call runs on
 * the io scheduler and delivers on the main thread, where the data is set on orderResponse or the
 * failure, converted by ErrorUtil, on orderError.
 */
package com.lorriro.tez.screen.ui.general.ordermeetinglist

import android.app.Application
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.MutableLiveData
import com.lorriro.tez.data.ErrorUtil
import com.lorriro.tez.data.response.Error
import com.lorriro.tez.data.rest.ApiServiceInterface
import com.lorriro.tez.model.OrderMeetingCustomerItem
import com.lorriro.tez.screen.base.BaseViewModel
import com.lorriro.tez.util.PrefHelper
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.Disposable
import io.reactivex.schedulers.Schedulers

class OrderMeetingListViewModel(application: Application) : BaseViewModel(application) {

    companion object {
        /**
         * Page size sent with every request; the fragment treats a shorter answer as the last
         * page.
         */
        const val COUNT_PER_PAGE = 10
    }

    /**
     * Holds only the latest request, replaced on every call.
     */
    private lateinit var subscription: Disposable
    var orderResponse: MutableLiveData<List<OrderMeetingCustomerItem>> =
        MutableLiveData()
    var orderError: MutableLiveData<Error> = MutableLiveData()

     fun getOrderDetails(
        pageIndex: Int,
        searchDate: String
    ) {
        subscription = ApiServiceInterface.create(this.getApplication())
            .getOrderDetails(
                PrefHelper.getToken(getApplication())?.accessToken,
                PrefHelper.getUser(getApplication())?.id,
                searchDate,
                pageIndex,
                COUNT_PER_PAGE
            )
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe(
                { result ->
                    orderResponse.value = result.data
                },
                {
                    // Failure
                    orderError.value = ErrorUtil(it, localeWrapContext).error
                }
            )
    }

    override fun onDestroy(lifecycleOwner: LifecycleOwner) {
        orderResponse.removeObservers(lifecycleOwner)
        orderError.removeObservers(lifecycleOwner)
    }

    override fun onCleared() {
        // The check avoids an exception when onCleared runs before any request was made.
        if (::subscription.isInitialized) {
            subscription.dispose()
        }
        super.onCleared()
    }
}
