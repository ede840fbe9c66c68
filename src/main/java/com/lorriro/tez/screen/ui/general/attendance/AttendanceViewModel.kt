/*
 * Fetches one month of attendance records for the stored user and publishes either the result or
 * the mapped Error through LiveData. getAttendanceDetails sends the saved token, the user id, the
 * year and the month. It runs the request on the io scheduler and delivers the result on the main
 * thread. Each call replaces the held subscription, and onCleared disposes that subscription only
 * if a request was made.
 */
package com.lorriro.tez.screen.ui.general.attendance

import android.app.Application
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.MutableLiveData
import com.lorriro.tez.data.ErrorUtil
import com.lorriro.tez.data.response.Error
import com.lorriro.tez.data.rest.ApiServiceInterface
import com.lorriro.tez.model.Attendance
import com.lorriro.tez.screen.base.BaseViewModel
import com.lorriro.tez.util.PrefHelper
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.Disposable
import io.reactivex.schedulers.Schedulers

class AttendanceViewModel(application: Application) : BaseViewModel(application) {

    private lateinit var subscription: Disposable
    var attendanceResponse = MutableLiveData<Attendance>()
    var attendanceError = MutableLiveData<Error>()

    /**
     * year and month are passed to the service as given, with no range check here.
     */
    fun getAttendanceDetails(year: Int,month: Int){
        subscription =
            ApiServiceInterface.create(application).getAttendanceDetails(
                PrefHelper.getToken(application)?.accessToken,
                PrefHelper.getUser(application)?.id,
                year,
                month)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(
                    {
                        attendanceResponse.value = it
                    },
                    {
                        val errorUtil = ErrorUtil(it, getLocaleWrapContext())
                        attendanceError.value = errorUtil.error
                    }
                )
    }

    override fun onCleared() {
        // This guard is needed because the lateinit property stays unassigned until
        // getAttendanceDetails has been called at least once.
        if(::subscription.isInitialized){
            subscription.dispose()
        }
        super.onCleared()
    }

    /**
     * This detaches the given owner's observers from both LiveData objects, so they stop receiving
     * later results.
     */
    override fun onDestroy(lifecycleOwner: LifecycleOwner) {
        attendanceResponse.removeObservers(lifecycleOwner)
        attendanceError.removeObservers(lifecycleOwner)
    }

}
