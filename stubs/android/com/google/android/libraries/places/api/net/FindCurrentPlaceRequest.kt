// Stand-in for the Places SDK's FindCurrentPlaceRequest (com.google.android.libraries.places; only
// unusable 6.x versions are served): which fields of the current place to answer.
package com.google.android.libraries.places.api.net

import com.google.android.libraries.places.api.model.Place

/**
 * Unlike the SDK's, this request has no newInstance, public field getter or cancellation token.
 */
class FindCurrentPlaceRequest private constructor(internal val placeFields: List<Place.Field>) {

    class Builder internal constructor(private val placeFields: List<Place.Field>) {
        fun build(): FindCurrentPlaceRequest = FindCurrentPlaceRequest(placeFields.toList())
    }

    companion object {
        @JvmStatic
        fun builder(placeFields: List<Place.Field>): Builder = Builder(placeFields)
    }
}
