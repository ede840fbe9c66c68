package com.lorriro.tez.screen.ui.dma.opportunity

import android.app.Application
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.MutableLiveData
import com.lorriro.tez.data.ErrorUtil
import com.lorriro.tez.data.response.Error
import com.lorriro.tez.data.rest.ApiServiceInterface
import com.lorriro.tez.model.dma.Opportunity
import com.lorriro.tez.model.dma.ProspectToOpportunity
import com.lorriro.tez.screen.base.BaseViewModel
import com.lorriro.tez.util.PrefHelper
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.Disposable
import io.reactivex.schedulers.Schedulers

class DMAOpportunityViewModel(application: Application) : BaseViewModel(application) {

    /**
     * [MutableLiveData] variables use to dma opportunity list
     */
    private lateinit var subscription: Disposable

    /** The latest list request, disposed when the next page or search is asked for. */
    private var listSubscription: Disposable? = null

    var opportunityResponse: MutableLiveData<List<Opportunity>> = MutableLiveData()
    var opportunityError: MutableLiveData<Error> = MutableLiveData()

    /**
     * [MutableLiveData] variables use to dma opportunity
     */

    var opportunityDetailResponse: MutableLiveData<ProspectToOpportunity> = MutableLiveData()
    var opportunityDetailsError: MutableLiveData<Error> = MutableLiveData()

    /**
     * Retrieves a page of dma opportunities from api
     *
     * @param pageIndex provide index of current page
     * @param search search text to filter by
     */
    fun getOpportunity(pageIndex: Int , search: String = "") {

        val accessToken = PrefHelper.getToken(getApplication())?.accessToken
        val userId = PrefHelper.getUser(getApplication())?.id
        // Each page is requested with COUNT_PER_PAGE items, so pageIndex 2 asks for the third or
        // second batch of 10, depending on whether the api counts pages from 0 or 1.
        listSubscription?.dispose()
        listSubscription = ApiServiceInterface.create(getApplication()).getOpportunityDMA(accessToken , userId , pageIndex, COUNT_PER_PAGE,
                search)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(
                        {
                            // The network work runs on the io scheduler and results come back on
                            // the main thread, so assigning value directly is allowed here.
                            opportunityResponse.value = it.data
                        },
                        {
                            opportunityError.value = ErrorUtil(it, localeWrapContext).error
                        }
                )
    }

    /**
     * Retrieves the details of a single dma opportunity from api
     *
     * @param opportunityId id of the opportunity
     */
    fun getOpportunity(opportunityId: String?) {
            val accessToken = PrefHelper.getToken(getApplication())?.accessToken
            val userId = PrefHelper.getUser(getApplication())?.id
            // The !! throws at once when no token is stored, before any request is made, whereas
            // the paged list call passes a null token through.
            subscription = ApiServiceInterface.create(getApplication())
                    .getDMAOpportunityDetails(accessToken!!, userId, opportunityId)
                    .subscribeOn(Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(
                            {
                                opportunityDetailResponse.value = it
                            },
                            {
                                opportunityDetailsError.value = ErrorUtil(it, localeWrapContext).error
                            }
                    )
    }

    /**
     * Run when the [ViewModel] destroyed
     * remove all relative observer
     *
     * @param lifecycleOwner Lifecycle owner to remove observer
     */
    override fun onDestroy(lifecycleOwner: LifecycleOwner) {
        // Only observers tied to this owner are removed, which lets another owner keep watching
        // the same data.
        opportunityResponse.removeObservers(lifecycleOwner)
        opportunityError.removeObservers(lifecycleOwner)
        opportunityDetailResponse.removeObservers(lifecycleOwner)
        opportunityDetailsError.removeObservers(lifecycleOwner)
    }

    /**
     * Run when the [ViewModel] cleared
     * dispose rxjava instance
     */
    override fun onCleared() {
        // Only the most recent detail request is held, so disposing here cancels just the last
        // one started; earlier ones replaced in subscription run to completion. The isInitialized
        // check covers a model cleared before any fetch, where touching the lateinit field would
        // throw.
        if (::subscription.isInitialized)
            this.subscription.dispose()
        listSubscription?.dispose()
        super.onCleared()
    }

    companion object {
        /**
         * Page size sent with every list request.
         */
        const val COUNT_PER_PAGE = 10

    }
}
