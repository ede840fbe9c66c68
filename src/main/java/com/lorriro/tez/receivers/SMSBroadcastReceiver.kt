/*
 * Checks the broadcast step by step and returns quietly on a wrong action, missing extras, a
 * failed status or a missing message. It calls the listener only when the message matches.
 */
package com.lorriro.tez.receivers

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import com.google.android.gms.auth.api.phone.SmsRetriever
import com.google.android.gms.common.api.CommonStatusCodes
import com.google.android.gms.common.api.Status
import com.lorriro.tez.helpers.ActionCallback

/**
 * Reads the OTP out of the SMS that the SMS retriever hands over and passes it to the listener.
 */
class SMSBroadcastReceiver(private var listener: ActionCallback?) : BroadcastReceiver() {

    override fun onReceive(context: Context, intent: Intent) {
        if (intent.action != SmsRetriever.SMS_RETRIEVED_ACTION) return
        val extras = intent.extras ?: return
        val status = extras.get(SmsRetriever.EXTRA_STATUS) as? Status
        if (status?.statusCode != CommonStatusCodes.SUCCESS) return
        val message = extras.getString(SmsRetriever.EXTRA_SMS_MESSAGE) ?: return
        // Only the first standalone run of exactly four digits counts: "Code 4821 for login" gives
        // 4821, while "12345" gives nothing.
        OTP_PATTERN.find(message)?.let { listener?.onActionPerformed(ACTION_OTP_RECEIVED, it.value) }
    }

    /**
     * Clears the listener so later messages reach nobody; this method does not unregister the
     * receiver.
     */
    fun removeListener() {
        listener = null
    }

    companion object {
        const val ACTION_OTP_RECEIVED = "ACTION_OTP_RECEIVED"
        private val OTP_PATTERN = Regex("\\b\\d{4}\\b")
    }
}
