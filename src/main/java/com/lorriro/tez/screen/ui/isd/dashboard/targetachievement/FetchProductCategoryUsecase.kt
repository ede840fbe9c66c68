/*
 * Requests a user's product groups from the API on an IO thread and passes either the result or an
 * error built by ErrorUtil to the caller's Listener on the main thread. The subscription is kept
 * so that onDestroy can cancel a request that has not finished yet.
 */
package com.lorriro.tez.screen.ui.isd.dashboard.targetachievement

import android.content.Context
import com.lorriro.tez.data.ErrorUtil
import com.lorriro.tez.data.response.ResultSet
import com.lorriro.tez.data.rest.ApiServiceInterface
import com.lorriro.tez.model.ProductGroupItem
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.Disposable
import io.reactivex.schedulers.Schedulers

class FetchProductCategoryUsecase(private val apiServiceInterface: ApiServiceInterface,
                                  private val context: Context) {
    /**
     * Null until fetchProductCategory is first called; each call stores its own subscription here.
     */
    private var disposable: Disposable? = null


    fun fetchProductCategory(accessToken: String?, userId: Int?, listener: Listener){
        disposable = apiServiceInterface.getProductsGroup(accessToken, userId)
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe({pdtCategories ->
               listener.onSuccess(pdtCategories)
            }, {e ->
                listener.onFailure(ErrorUtil(e,context).error)
            })
    }

    fun onDestroy(){
        // Does nothing when no request was started or the request already completed or was
        // disposed.
        if (disposable != null && !disposable!!.isDisposed){
            disposable!!.dispose()
        }
    }

    interface Listener{

        fun onSuccess(pdtCategories: ResultSet<ProductGroupItem>)

        fun onFailure(error: com.lorriro.tez.data.response.Error)

    }
}
