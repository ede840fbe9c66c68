/*
 * Loads the signed-in user's inventory and sends inventory updates through the REST service. Each
 * outcome goes to one of a pair of LiveData fields, one for the result and one for the error. Both
 * calls read the access token and user id from PrefHelper at call time, run on the io scheduler
 * and deliver on the main thread. The latest request is kept so that onCleared can dispose it.
 */
package com.lorriro.tez.screen.ui.isd.inventory

import android.app.Application
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.MutableLiveData
import com.google.gson.JsonObject
import com.lorriro.tez.data.ErrorUtil
import com.lorriro.tez.data.response.Error
import com.lorriro.tez.data.response.RemoteStatus
import com.lorriro.tez.data.rest.ApiServiceInterface
import com.lorriro.tez.model.isd.InventoryItem
import com.lorriro.tez.screen.base.BaseViewModel
import com.lorriro.tez.util.PrefHelper
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.Disposable
import io.reactivex.schedulers.Schedulers

class InventoryViewModel(application: Application) : BaseViewModel(application) {

    var inventoryResponse: MutableLiveData<InventoryItem> = MutableLiveData()
    var inventoryError: MutableLiveData<Error> = MutableLiveData()

    var inventoryUpdateResponse: MutableLiveData<RemoteStatus> = MutableLiveData()
    var inventoryUpdateError: MutableLiveData<Error> = MutableLiveData()

    /**
     * Holds only the most recently started request from either method.
     */
    private var subscription: Disposable? = null

    fun getInventory() {
        val token = PrefHelper.getToken(getApplication())?.accessToken
        val id = PrefHelper.getUser(getApplication())?.id

        // Results must be observed on the main thread because value is set directly, and LiveData
        // allows that only there; ErrorUtil turns failures into an Error.
        subscription = ApiServiceInterface.create(getApplication()).getInventory(token, id)
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe(
                { result -> inventoryResponse.value = result },
                { error -> inventoryError.value = ErrorUtil(error, localeWrapContext).getError() }
            )
    }

    fun updateInventory(param: JsonObject) {
        val token = PrefHelper.getToken(getApplication())?.accessToken
        val id = PrefHelper.getUser(getApplication())?.id

        // Writes user_id into the caller's JsonObject, so the caller's object still carries it
        // after the call.
        param.addProperty("user_id", id)

        subscription = ApiServiceInterface.create(getApplication()).updateInventory(token, param)
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe(
                { result -> inventoryUpdateResponse.value = result },
                { error -> inventoryUpdateError.value = ErrorUtil(error, localeWrapContext).getError() }
            )
    }

    /**
     * Detaches every observer that the given owner registered on the four LiveData fields.
     */
    override fun onDestroy(lifecycleOwner: LifecycleOwner) {
        inventoryResponse.removeObservers(lifecycleOwner)
        inventoryError.removeObservers(lifecycleOwner)
        inventoryUpdateResponse.removeObservers(lifecycleOwner)
        inventoryUpdateError.removeObservers(lifecycleOwner)
    }

    override fun onCleared() {
        // Disposing keeps a pending request from setting LiveData after the view model is cleared.
        subscription?.dispose()
        super.onCleared()
    }
}
