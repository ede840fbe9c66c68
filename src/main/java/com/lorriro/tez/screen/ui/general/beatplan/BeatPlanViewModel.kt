/*
 * Wraps two REST calls, the active beat plans and one page of a day's orders, for the beat plan
 * screen. Each call builds the API service and reads the access token and user id from
 * preferences. It runs on the io scheduler and delivers on the main thread into a pair of
 * LiveData: one for data, and one for an Error mapped through ErrorUtil with the locale context.
 * Screens observe these pairs. onDestroy detaches one owner's observers, and onCleared disposes
 * the latest subscription of each kind.
 */
package com.lorriro.tez.screen.ui.general.beatplan

import android.app.Application
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.MutableLiveData
import com.lorriro.tez.data.ErrorUtil
import com.lorriro.tez.data.response.Error
import com.lorriro.tez.data.rest.ApiServiceInterface
import com.lorriro.tez.model.BeatPlan
import com.lorriro.tez.model.OrderMeetingCustomerItem
import com.lorriro.tez.screen.base.BaseViewModel
import com.lorriro.tez.util.PrefHelper
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.Disposable
import io.reactivex.schedulers.Schedulers

/**
 * Loads the user's active beat plans and, page by page, the orders and meetings of one day.
 */
class BeatPlanViewModel(application: Application) : BaseViewModel(application) {

    companion object {
        /**
         * Sent as the per-page count on every getOrders call, next to the caller's page number.
         */
        const val COUNT_PER_PAGE = 10
    }

    /**
     * Only the latest request of each kind is kept, so onCleared can dispose it.
     */
    private var planSubscription: Disposable? = null
    private var orderSubscription: Disposable? = null

    var beatPlanResponse: MutableLiveData<List<BeatPlan>> = MutableLiveData()
    var beatPlanError: MutableLiveData<Error> = MutableLiveData()
    var orderResponse: MutableLiveData<List<OrderMeetingCustomerItem>> = MutableLiveData()
    var orderError: MutableLiveData<Error> = MutableLiveData()

    /**
     * Asks for the plan [beatPlanId], or with 0 for every active plan of the user (the plan id
     * path segment left empty).
     */
    fun getActiveBeatPlan(beatPlanId: Int = 0) {
        // An empty string for 0 fills the plan id argument, so the service asks without a specific
        // plan.
        planSubscription = ApiServiceInterface.create(getApplication())
            .getBeatPlan(PrefHelper.getToken(getApplication())?.accessToken, PrefHelper.getUser(getApplication())?.id,
                if (beatPlanId == 0) "" else beatPlanId.toString())
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe(
                { result -> beatPlanResponse.value = result.data ?: listOf() },
                { error -> beatPlanError.value = ErrorUtil(error, localeWrapContext).error }
            )
    }

    /**
     * One page of the orders and meetings submitted on [date] (yyyy-MM-dd).
     */
    fun getOrders(page: Int, date: String) {
        // The page number is passed through unchanged, with COUNT_PER_PAGE (10) as its size. The
        // date string goes as given, without reformatting.
        orderSubscription = ApiServiceInterface.create(getApplication())
            .getOrderDetails(PrefHelper.getToken(getApplication())?.accessToken, PrefHelper.getUser(getApplication())?.id, date, page, COUNT_PER_PAGE)
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe(
                { result -> orderResponse.value = result.data ?: listOf() },
                { error -> orderError.value = ErrorUtil(error, localeWrapContext).error }
            )
    }

    /**
     * Removes only this owner's observers. The LiveData values themselves stay set.
     */
    override fun onDestroy(lifecycleOwner: LifecycleOwner) {
        beatPlanResponse.removeObservers(lifecycleOwner)
        beatPlanError.removeObservers(lifecycleOwner)
        orderResponse.removeObservers(lifecycleOwner)
        orderError.removeObservers(lifecycleOwner)
    }

    override fun onCleared() {
        // Disposing stops the RxJava callbacks, so no response is posted into LiveData once the
        // view model is cleared.
        planSubscription?.dispose()
        orderSubscription?.dispose()
        super.onCleared()
    }
}
