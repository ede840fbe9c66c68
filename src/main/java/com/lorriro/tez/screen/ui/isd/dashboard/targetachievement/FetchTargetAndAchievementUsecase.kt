/*
 * Fetches a user's target and achievement figures for a month, year and group, running the call on
 * an IO thread and reporting to a Listener on the main thread. The class is a LifecycleObserver,
 * so a lifecycle owner it is registered with cancels the pending request on ON_DESTROY.
 * ISDTargetViewModel calls onDestroy directly from onCleared instead.
 */
package com.lorriro.tez.screen.ui.isd.dashboard.targetachievement

import android.content.Context
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleObserver
import androidx.lifecycle.OnLifecycleEvent
import com.lorriro.tez.data.ErrorUtil
import com.lorriro.tez.data.rest.ApiServiceInterface
import com.lorriro.tez.model.isd.TargetAchievement
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.Disposable
import io.reactivex.schedulers.Schedulers

class FetchTargetAndAchievementUsecase(private val apiServiceInterface: ApiServiceInterface,
                                       private val context: Context): LifecycleObserver {
      private var disposable: Disposable? = null


      fun fetchUserTargetAndAchievement(acceesToken: String?, userId: Int?,
                                                month: String?, year: Int?, groupId: String?, listener: Listener){
          disposable = apiServiceInterface.getTargetAchievement(acceesToken, userId, month, year, groupId)
              .subscribeOn(Schedulers.io())
              .observeOn(AndroidSchedulers.mainThread())
              .subscribe({achievement ->
                  listener.onSuccess(achievement!!)
              }, {e ->
              listener.onFailure(ErrorUtil(e, context).error)
            })
      }

    /**
     * Can also be called by hand; it does nothing if no request was started or the request already
     * completed or was disposed.
     */
    @OnLifecycleEvent(Lifecycle.Event.ON_DESTROY)
    fun onDestroy(){
        if (disposable != null && !disposable!!.isDisposed){
            disposable!!.dispose()
        }
    }

    interface Listener{

          fun onSuccess(targetAchievement: TargetAchievement)

          fun onFailure(error: com.lorriro.tez.data.response.Error)
    }
}
