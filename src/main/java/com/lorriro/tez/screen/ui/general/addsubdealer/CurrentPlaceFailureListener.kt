/*
 * Handles failed current-place lookups. For the retried status it reruns getCurrentPlaceId after
 * one second and uses up target.retryCounter. When retries run out, or on any other error, it
 * clears the create request flag and shows the error message.
 */
package com.lorriro.tez.screen.ui.general.addsubdealer

import android.os.Handler
import android.util.Log

import com.google.android.gms.common.api.ApiException
import com.google.android.gms.tasks.OnFailureListener
import com.lorriro.tez.R

class CurrentPlaceFailureListener(private val target: AddSubDealerFragment) : OnFailureListener {
    override fun onFailure(exception: Exception) {

        target.hideLoading()

        val e = exception as ApiException
        
        // Status 8 is a transient internal error: retry after a second while retries remain
        if (e.statusCode == 8) {
            if (target.retryCounter > 0) {
                Handler().postDelayed(
                    {
                        // Skips the retry if the fragment was detached during the delay.
                        if (target.isAdded) target.getCurrentPlaceId()
                    }, 1000
                )
                target.retryCounter--
                Log.d("retrycount", ": " + target.retryCounter)


            } else {
                target.mCreateSubDealerRequestStatus = false
                target.hideLoading()
                // Resets the budget so a later attempt again gets 15 retries.
                target.retryCounter = 15


                target.showAlertMessage(exception.message ?: target.getString(R.string.something_went_wrong))
            }
        }
        else{
            target.mCreateSubDealerRequestStatus = false
            target.showAlertMessage(exception.message ?: target.getString(R.string.something_went_wrong))
        }

    }
}
