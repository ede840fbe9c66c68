/*
 * Reacts to a failed current-place lookup on the add-prospect fragment by either scheduling
 * another lookup or showing an alert. The retry budget lives in the fragment's retryCounter, which
 * this listener decrements and refills.
 */
package com.lorriro.tez.screen.ui.dma.addprospect

import android.os.Handler
import android.util.Log
import com.google.android.gms.common.api.ApiException
import com.google.android.gms.tasks.OnFailureListener
import com.lorriro.tez.R

internal class DMAAddProspectFragmentCurrentPlaceFailureListener(
    private val fragment: DMAAddProspectFragment
) : OnFailureListener {
    override fun onFailure(exception: Exception) {
        fragment.mCreateProspectRequestStatus = false
        fragment.hideLoading()
        val apiException = exception as ApiException
        val retryLimit = 15

        if (apiException.statusCode == 8) {
            // Retry after a short delay while attempts remain
            if (fragment.retryCounter > 0) {
                val handler = Handler()
                handler.postDelayed({ fragment.getCurrentPlaceId() }, 1000)
                // Counts down once per scheduled retry: with retryCounter at 2, two failures with
                // status code 8 schedule retries, and the third shows the alert and resets the
                // counter to 15.
                fragment.retryCounter -= 1
                Log.d("retrycount", ": ${fragment.retryCounter}")
            } else {
                fragment.hideLoading()
                fragment.retryCounter = retryLimit
                // Uses the generic string resource when the exception has no message.
                val errorMessage = apiException.message ?: fragment.getString(R.string.something_went_wrong)
                fragment.showAlertMessage(errorMessage)
            }
        } else {
            val errorMessage = apiException.message ?: fragment.getString(R.string.something_went_wrong)
            fragment.showAlertMessage(errorMessage)
        }
    }
}
