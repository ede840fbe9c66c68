// Stand-in for the Places SDK's Autocomplete (com.google.android.libraries.places; only unusable
// 6.x versions are served): the intent that opens the stand-in's AutocompleteActivity, and the
// reading of its result.
package com.google.android.libraries.places.widget

import android.content.Context
import android.content.Intent
import com.google.android.gms.common.api.CommonStatusCodes
import com.google.android.gms.common.api.Status
import com.google.android.libraries.places.api.model.Place
import com.google.android.libraries.places.widget.model.AutocompleteActivityMode

object Autocomplete {

    internal const val EXTRA_FIELDS = "com.google.android.libraries.places.widget.FIELDS"
    internal const val EXTRA_COUNTRY = "com.google.android.libraries.places.widget.COUNTRY"
    internal const val EXTRA_PLACE = "com.google.android.libraries.places.widget.PLACE"
    internal const val EXTRA_STATUS = "com.google.android.libraries.places.widget.STATUS"

    /** Builds the intent for [AutocompleteActivity], answering the given place [fields]. */
    class IntentBuilder(
            @Suppress("UNUSED_PARAMETER") mode: AutocompleteActivityMode,
            private val fields: List<Place.Field>
    ) {
        private var country: String? = null

        /** Limits the name search to one country, an ISO 3166 code such as "IN". */
        fun setCountry(country: String?): IntentBuilder = apply { this.country = country }

        /**
         * The mode is dropped, so the screen looks the same for any mode. The SDK's builder also
         * takes a location bias, type filter and initial query, which this one lacks.
         */
        fun build(context: Context): Intent =
                Intent(context, AutocompleteActivity::class.java)
                        .putStringArrayListExtra(EXTRA_FIELDS, ArrayList(fields.map { it.name }))
                        .putExtra(EXTRA_COUNTRY, country)
    }

    /** The place picked, from a RESULT_OK result; throws IllegalArgumentException for others. */
    @JvmStatic
    fun getPlaceFromIntent(intent: Intent): Place {
        @Suppress("DEPRECATION")
        return intent.getParcelableExtra(EXTRA_PLACE)
                ?: throw IllegalArgumentException("The intent holds no autocomplete place")
    }

    /** Why the search failed, from an [AutocompleteActivity.RESULT_ERROR] result. */
    @JvmStatic
    fun getStatusFromIntent(intent: Intent): Status {
        @Suppress("DEPRECATION")
        return intent.getParcelableExtra(EXTRA_STATUS)
                ?: Status(CommonStatusCodes.ERROR, "The intent holds no autocomplete status")
    }
}
