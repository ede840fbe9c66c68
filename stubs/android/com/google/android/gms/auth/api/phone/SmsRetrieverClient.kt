// Stand-in for Google Play services' SmsRetrieverClient (play-services-auth-api-phone, not a
// dependency here), which asks the on-device Google Play services host to watch for the SMS.
package com.google.android.gms.auth.api.phone

import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks

class SmsRetrieverClient internal constructor() {

    /**
     * Starts waiting for the SMS and succeeds at once: nothing on the device needs starting, the
     * SMS arrives as the [SmsRetriever.SMS_RETRIEVED_ACTION] broadcast that the test or host sends.
     */
    fun startSmsRetriever(): Task<Void> = Tasks.forResult(null)
}
