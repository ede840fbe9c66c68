// Stand-in for Firebase's InstanceIdResult (firebase-iid, not a dependency here): the id of this
// app install and its messaging token.
package com.google.firebase.iid

class InstanceIdResult internal constructor(
        /** The id of this app install, made once and kept on the device. */
        val id: String,
        /** The token the backend stores as the device token (made with the id, kept with it). */
        val token: String
)
