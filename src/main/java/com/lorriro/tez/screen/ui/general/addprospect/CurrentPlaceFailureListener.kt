/*
 * Handles a failed current-place lookup for the fragment. It clears the create-request flag and
 * the loading state. For status 8, it schedules another getCurrentPlaceId call one second later
 * while retryCounter is positive; for any other failure, it shows the exception message or a
 * generic error.
 */
package com.lorriro.tez.screen.ui.general.addprospect

import android.os.Handler
import android.util.Log

import com.google.android.gms.common.api.ApiException
import com.google.android.gms.tasks.OnFailureListener
import com.lorriro.tez.R

internal class CurrentPlaceFailureListener(private val target: AddProspectFragment) :
    OnFailureListener {

    override fun onFailure(exception: Exception) {
        target.mCreateProspectRequestStatus = false
        target.hideLoading()
        val apiException = exception as ApiException
        // Status 8 (internal error) is retried after a delay until the counter runs out
        if (apiException.statusCode == 8) {
            if (target.retryCounter > 0) {
                Handler().postDelayed({
                    target.getCurrentPlaceId()

                }, 1000)
                target.retryCounter--
                Log.d("retrycount", ": ${target.retryCounter}")
            } else {
                target.hideLoading()
                // Resets the counter so a later lookup gets a full set of retries; starting at 15,
                // up to 15 delayed retries run before this alert.
                target.retryCounter = 15
                target.showAlertMessage(
                    apiException.message
                        ?: target.getString(R.string.something_went_wrong)
                )
            }
        } else {
            target.showAlertMessage(
                apiException.message
                    ?: target.getString(R.string.something_went_wrong)
            )
        }


    }


}
