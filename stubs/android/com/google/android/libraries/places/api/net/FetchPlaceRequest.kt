// Stand-in for the Places SDK's FetchPlaceRequest (com.google.android.libraries.places; only
// unusable 6.x versions are served): a place id and the fields to answer for it.
package com.google.android.libraries.places.api.net

import com.google.android.libraries.places.api.model.Place

/**
 * Unlike the SDK's, this request has no newInstance, public getters, or session or cancellation
 * token.
 */
class FetchPlaceRequest private constructor(
        internal val placeId: String,
        internal val placeFields: List<Place.Field>
) {

    class Builder internal constructor(
            private val placeId: String,
            private val placeFields: List<Place.Field>
    ) {
        fun build(): FetchPlaceRequest = FetchPlaceRequest(placeId, placeFields.toList())
    }

    companion object {
        @JvmStatic
        fun builder(placeId: String, placeFields: List<Place.Field>): Builder = Builder(placeId, placeFields)
    }
}
