/*
 * Loads one page of prospects at a time from the REST service and publishes either the item list
 * or a converted error through two LiveData fields. getProspects reads the access token and user
 * id from PrefHelper on every call. It runs the request on the io scheduler and delivers the
 * outcome on the main thread. The single stored Disposable ties the life of each request to this
 * view model.
 */
package com.lorriro.tez.screen.ui.general.prospectbusiness

import android.app.Application
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.MutableLiveData
import com.lorriro.tez.data.ErrorUtil
import com.lorriro.tez.data.response.Error
import com.lorriro.tez.data.rest.ApiServiceInterface
import com.lorriro.tez.model.ProspectBusinessItem
import com.lorriro.tez.screen.base.BaseViewModel
import com.lorriro.tez.util.PrefHelper
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.Disposable
import io.reactivex.schedulers.Schedulers

class ProspectBusinessViewModel(application: Application) : BaseViewModel(application) {

    companion object {
        const val COUNT_PER_PAGE = 10
    }

    /**
     * Receives result.data of each successful page and replaces the previous value rather than
     * appending, so observers must accumulate pages themselves.
     */
    var prospectResponse = MutableLiveData<List<ProspectBusinessItem>>()
    var prospectError = MutableLiveData<Error>()

    private var subscription: Disposable? = null


    /**
     * pageIndex is passed through unchanged, while the page size is always COUNT_PER_PAGE.
     */
    fun getProspects(pageIndex: Int, type: Int?, search: String = "") {
        // Each call disposes the earlier request before storing its own Disposable, so only the
        // most recent request delivers results and onCleared disposes it.
        subscription?.dispose()
        subscription = ApiServiceInterface.create(getApplication<Application>())
            .getProspects(
                PrefHelper.getToken(getApplication<Application>())?.accessToken,
                PrefHelper.getUser(getApplication<Application>())?.id,
                type,
                pageIndex,
                COUNT_PER_PAGE,
                search
            )
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe(
                { result -> prospectResponse.value = result.data },
                { error -> prospectError.value = ErrorUtil(error, localeWrapContext).getError() }
            )
    }

    /**
     * Detaches every observer that was registered on either LiveData field with the given owner.
     */
    override fun onDestroy(lifecycleOwner: LifecycleOwner) {
        prospectResponse.removeObservers(lifecycleOwner)
        prospectError.removeObservers(lifecycleOwner)
    }

    override fun onCleared() {
        subscription?.dispose()
        super.onCleared()
    }
}
