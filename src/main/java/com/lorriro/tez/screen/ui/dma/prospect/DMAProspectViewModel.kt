/*
 * Loads one page of prospect business items for the signed-in user and publishes the result on
 * LiveData. Each call to getProspects reads the stored access token and user id, cancels any
 * request still running, and starts a new one on an IO thread. Results come back on the main
 * thread. A success replaces the prospect list, and a failure is turned into an Error. onDestroy
 * detaches one owner's observers, and onCleared cancels the pending request.
 */
package com.lorriro.tez.screen.ui.dma.prospect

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

class DMAProspectViewModel(application: Application) : BaseViewModel(application) {

    /**
     * Holds only the latest request; calling getProspects again disposes the earlier one, so an
     * older page or search never answers after a newer one was sent.
     */
    private lateinit var subscription: Disposable

    /**
     * Set to the latest page's data, replacing the previous value, so any paging accumulation must
     * happen in the observer.
     */
    var prospectResponse = MutableLiveData<List<ProspectBusinessItem>>()

    /**
     * Set only when the request fails.
     */
    var prospectError = MutableLiveData<Error>()

    fun getProspects(pageIndex: Int, search: String = "") {
        // Either value can be null when nothing is stored; it is passed to the API unchanged.
        val token = PrefHelper.getToken(getApplication())?.accessToken
        val user = PrefHelper.getUser(getApplication())?.id

        if (::subscription.isInitialized) subscription.dispose()
        // Page size is always COUNT_PER_PAGE (10), and an empty search is sent by default.
        subscription = ApiServiceInterface.Factory.create(getApplication()).getProspectsDMA(token, user, pageIndex, COUNT_PER_PAGE, search)
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe({
                prospectResponse.value = it.data
            }) {
                // The error is built with the locale-wrapped context.
                prospectError.value = ErrorUtil(it, getLocaleWrapContext()).error
            }

    }

    override fun onDestroy(lifecycleOwner: LifecycleOwner) {
        prospectResponse.removeObservers(lifecycleOwner)
        prospectError.removeObservers(lifecycleOwner)
    }

    override fun onCleared() {
        if (::subscription.isInitialized)
            subscription.dispose()
        super.onCleared()
    }

    companion object {
        const val COUNT_PER_PAGE = 10
    }
}
