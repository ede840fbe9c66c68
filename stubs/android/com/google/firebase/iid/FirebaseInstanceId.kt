// Stand-in for Firebase's FirebaseInstanceId (firebase-iid, not a dependency here), which gets the
// install's id and token from the on-device Google Play services host. This one makes the id once
// and keeps it in the app's own SharedPreferences.
package com.google.firebase.iid

import android.app.Application
import android.content.Context
import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks
import java.util.UUID

/**
 * Unlike Firebase's, getInstance needs no initialized FirebaseApp, and the class offers only
 * instanceId, not getId, getToken or deleteInstanceId.
 */
class FirebaseInstanceId private constructor() {

    /**
     * This install's id and token: read from the app's SharedPreferences, or made (random UUIDs)
     * and stored there on the first call. The app is found through `ActivityThread`, because
     * [getInstance] takes no Context; the task fails with an IllegalStateException when no
     * application is running.
     */
    val instanceId: Task<InstanceIdResult>
        get() {
            val app = currentApplication()
                    ?: return Tasks.forException(IllegalStateException("no application is running"))
            return Tasks.forResult(storedOrNew(app))
        }

    private fun storedOrNew(app: Application): InstanceIdResult = synchronized(this) {
        val prefs = app.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
        val id = prefs.getString(KEY_ID, null)
        val token = prefs.getString(KEY_TOKEN, null)
        if (id != null && token != null) {
            return InstanceIdResult(id, token)
        }
        val newId = UUID.randomUUID().toString()
        // The token is the id plus random hex made on the device, so it is not a registration
        // token issued by Firebase Cloud Messaging.
        val newToken = newId + ":" + UUID.randomUUID().toString().replace("-", "")
        prefs.edit().putString(KEY_ID, newId).putString(KEY_TOKEN, newToken).apply()
        InstanceIdResult(newId, newToken)
    }

    /** The running application, from the framework's `ActivityThread.currentApplication()`. */
    private fun currentApplication(): Application? =
            try {
                Class.forName("android.app.ActivityThread")
                        .getMethod("currentApplication")
                        .invoke(null) as Application?
            } catch (e: ReflectiveOperationException) {
                null
            }

    companion object {
        private const val PREFS_NAME = "firebase_instance_id"
        private const val KEY_ID = "id"
        private const val KEY_TOKEN = "token"

        private val instance = FirebaseInstanceId()

        @JvmStatic
        fun getInstance(): FirebaseInstanceId = instance
    }
}
