/*
 * Reacts to a failed current-place lookup on ISDAddCustomerFragment and shares its retryCounter.
 * Status code 8 schedules getCurrentPlaceId again after one second while the counter is above
 * zero. Any other failure, or a used-up counter, clears mCreateProspectRequestStatus, hides
 * loading and shows the exception message or a generic fallback.
 */
package com.lorriro.tez.screen.ui.isd.addcustomer

import android.os.Handler
import android.util.Log
import com.google.android.gms.common.api.ApiException
import com.google.android.gms.tasks.OnFailureListener
import com.lorriro.tez.R

class CurrentPlaceFailureListener(private val fragment: ISDAddCustomerFragment) : OnFailureListener {


    override fun onFailure(e: Exception) {

        // Status code 8: retry the lookup once a second until the counter runs out
        if ((e as ApiException).statusCode == 8) {
            // Each retry uses one count, and the delayed call checks isAdded so a detached
            // fragment is not asked to look up again.
            if (fragment.retryCounter > 0) {
                val handler = Handler()
                handler.postDelayed( object : Runnable {
                    override fun run() {
                        if (fragment.isAdded) fragment.getCurrentPlaceId()
                    }
                }, 1000)
                fragment.retryCounter = fragment.retryCounter-1
                Log.d("retrycount", ": "+ fragment.retryCounter)
            }else{
                fragment.mCreateProspectRequestStatus = false
                fragment.hideLoading()
                // Restoring 15 gives the next lookup a full set of retries.
                fragment.retryCounter = 15
                fragment.showAlertMessage(e.message ?: fragment.getString(R.string.something_went_wrong))
            }
        } else {
            fragment.mCreateProspectRequestStatus = false
            fragment.hideLoading()
            fragment.showAlertMessage(e.message ?: fragment.getString(R.string.something_went_wrong))
        }
    }

}
