// Stand-in for Google Play services' SmsRetriever (play-services-auth-api-phone, not a dependency
// here), whose client needs the on-device Google Play services host, which does not run under
// Robolectric. The names of the broadcast and its extras are the real ones, so a receiver written
// for the real API reads the broadcast that a test or the host sends.
package com.google.android.gms.auth.api.phone

import android.content.Context

object SmsRetriever {
    /** Broadcast when the awaited SMS has arrived (or the wait timed out). */
    const val SMS_RETRIEVED_ACTION = "com.google.android.gms.auth.api.phone.SMS_RETRIEVED"

    /** String extra of [SMS_RETRIEVED_ACTION]: the whole text of the SMS. */
    const val EXTRA_SMS_MESSAGE = "com.google.android.gms.auth.api.phone.EXTRA_SMS_MESSAGE"

    /**
     * Parcelable extra of [SMS_RETRIEVED_ACTION]: a `com.google.android.gms.common.api.Status`,
     * `CommonStatusCodes.SUCCESS` with a message or `CommonStatusCodes.TIMEOUT` without one.
     */
    const val EXTRA_STATUS = "com.google.android.gms.auth.api.phone.EXTRA_STATUS"

    /**
     * The context is ignored, and every call returns a new client that needs no Play services
     * host.
     */
    @JvmStatic
    @Suppress("UNUSED_PARAMETER")
    fun getClient(context: Context): SmsRetrieverClient = SmsRetrieverClient()
}
