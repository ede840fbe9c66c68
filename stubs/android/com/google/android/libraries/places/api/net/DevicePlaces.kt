// Part of the Places SDK stand-in (com.google.android.libraries.places; only unusable 6.x versions
// are served), with no counterpart in the SDK: where the stand-in's places come from. The device's
// own LocationManager gives the position and Android's Geocoder, where the device has one, the
// name and address; a test sets the device location the way Robolectric lets a host do.
package com.google.android.libraries.places.api.net

import android.content.Context
import android.location.Address
import android.location.Geocoder
import android.location.Location
import android.location.LocationManager
import android.net.Uri
import android.os.Build
import androidx.annotation.RequiresApi
import com.google.android.gms.common.api.ApiException
import com.google.android.gms.common.api.CommonStatusCodes
import com.google.android.gms.common.api.Status
import com.google.android.gms.maps.model.LatLng
import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks
import com.google.android.libraries.places.api.model.AddressComponent
import com.google.android.libraries.places.api.model.AddressComponents
import com.google.android.libraries.places.api.model.Place
import java.io.IOException
import java.util.Locale
import java.util.concurrent.Callable
import java.util.concurrent.CountDownLatch
import java.util.concurrent.Executor
import java.util.concurrent.Executors
import java.util.concurrent.TimeUnit

internal object DevicePlaces {

    private const val SCHEME = "geo:"
    private const val LABEL = "?q="
    private const val GEOCODER_WAIT_SECONDS = 15L

    /** The providers asked for a last known location, in this order. */
    private val PROVIDERS = listOf(LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER,
            LocationManager.PASSIVE_PROVIDER)

    /** The fields that need the Geocoder; ID and LAT_LNG come from the position alone. */
    private val GEOCODED_FIELDS = setOf(Place.Field.NAME, Place.Field.ADDRESS, Place.Field.ADDRESS_COMPONENTS)

    /** Geocoder calls block (on a device they go to a server), so they run off the main thread. */
    private val geocoderThread: Executor = Executors.newSingleThreadExecutor { runnable ->
        Thread(runnable, "places-stand-in").apply { isDaemon = true }
    }

    /**
     * A place the stand-in knows: a position, and the name the user typed when the place came from
     * a search. A searched name that the Geocoder could not place has no position.
     */
    class Spot(val latitude: Double?, val longitude: Double?, val label: String?) {
        val located: Boolean get() = latitude != null && longitude != null

        /** The place id: a geo URI, `geo:lat,lng`, `geo:lat,lng?q=label` or `geo:0,0?q=label`. */
        val id: String
            get() = SCHEME + (if (located) "$latitude,$longitude" else "0,0") +
                    (label?.let { LABEL + Uri.encode(it) } ?: "")
    }

    fun needsGeocoder(fields: List<Place.Field>): Boolean = fields.any { it in GEOCODED_FIELDS }

    /**
     * Runs [work] on the Geocoder thread when it [blocks] and the device has a Geocoder, else at
     * once. Either way the task's listeners run later on the main thread; an [ApiException] thrown
     * by [work] becomes the task's failure.
     */
    fun <T> answer(blocks: Boolean, work: () -> T): Task<T> =
            if (blocks && Geocoder.isPresent()) {
                Tasks.call(geocoderThread, Callable { work() })
            } else {
                try {
                    Tasks.forResult(work())
                } catch (e: ApiException) {
                    Tasks.forException(e)
                }
            }

    /** Where the device is, from the first provider that has a last known location. */
    fun currentSpot(context: Context): Spot {
        val manager = context.getSystemService(Context.LOCATION_SERVICE) as LocationManager?
        val location = try {
            manager?.let { PROVIDERS.firstNotNullOfOrNull { provider -> it.lastKnown(provider) } }
        } catch (e: SecurityException) {
            throw ApiException(Status(CommonStatusCodes.DEVELOPER_ERROR,
                    "The app may not read the device location (ACCESS_FINE_LOCATION)"))
        } ?: throw ApiException(Status(CommonStatusCodes.ERROR,
                "The device has no location yet; turn on location and try again"))
        return Spot(location.latitude, location.longitude, null)
    }

    private fun LocationManager.lastKnown(provider: String): Location? =
            try {
                getLastKnownLocation(provider)
            } catch (e: IllegalArgumentException) {
                null // the device has no such provider
            }

    /** The spot a place id of [Spot.id] names. */
    fun spotOf(placeId: String): Spot {
        val unknown = ApiException(Status(CommonStatusCodes.ERROR, "Unknown place id: $placeId"))
        // A place id issued by Google's Places service does not start with geo:, so it fails here
        // as an unknown id.
        if (!placeId.startsWith(SCHEME)) throw unknown
        val body = placeId.substring(SCHEME.length)
        val coordinates = body.substringBefore(LABEL).split(",")
        val label = if (body.contains(LABEL)) Uri.decode(body.substringAfter(LABEL)) else null
        val latitude = coordinates.getOrNull(0)?.toDoubleOrNull()
        val longitude = coordinates.getOrNull(1)?.toDoubleOrNull()
        if (coordinates.size != 2 || latitude == null || longitude == null) throw unknown
        return if (label != null && latitude == 0.0 && longitude == 0.0) {
            Spot(null, null, label)
        } else {
            Spot(latitude, longitude, label)
        }
    }

    /**
     * The place the user looked for by [name]: the first Geocoder match (in [country], an ISO
     * code, when one is given), or the bare name when the device cannot place it. Blocks.
     */
    @Suppress("DEPRECATION") // the blocking Geocoder form, used before API 33
    fun search(context: Context, name: String, country: String?): Spot {
        val match = geocode(context, { getFromLocationName(name, 5) }, { getFromLocationName(name, 5, it) })
                ?.filter { it.hasLatitude() && it.hasLongitude() }
                ?.firstOrNull { country == null || country.equals(it.countryCode, ignoreCase = true) }
        return Spot(match?.latitude, match?.longitude, name)
    }

    /** The [fields] of the place at [spot]; blocks when a Geocoder field is asked for. */
    @Suppress("DEPRECATION") // the blocking Geocoder form, used before API 33
    fun place(context: Context, spot: Spot, fields: List<Place.Field>): Place {
        val latitude = spot.latitude
        val longitude = spot.longitude
        val found = if (latitude != null && longitude != null && needsGeocoder(fields)) {
            geocode(context, { getFromLocation(latitude, longitude, 1) },
                    { getFromLocation(latitude, longitude, 1, it) })?.firstOrNull()
        } else {
            null
        }
        // Without a Geocoder answer the place is named by its coordinates, or by the typed name.
        val plainText = if (latitude != null && longitude != null) {
            String.format(Locale.US, "%.6f, %.6f", latitude, longitude)
        } else {
            spot.label.orEmpty()
        }
        return Place(
                id = spot.id.takeIf { Place.Field.ID in fields },
                name = (spot.label ?: found?.featureName ?: found?.locality ?: plainText)
                        .takeIf { Place.Field.NAME in fields },
                address = (found?.addressText() ?: plainText).takeIf { Place.Field.ADDRESS in fields },
                latLng = if (latitude != null && longitude != null && Place.Field.LAT_LNG in fields) {
                    LatLng(latitude, longitude)
                } else {
                    null
                },
                addressComponents = found?.components().takeIf { Place.Field.ADDRESS_COMPONENTS in fields }
        )
    }

    /**
     * Asks the device's Geocoder, if it has one: from API 33 through its listener form (waiting
     * for the answer at most [GEOCODER_WAIT_SECONDS]), before through the blocking form. No
     * answer, or a failed lookup, gives null.
     */
    private fun geocode(
            context: Context,
            blocking: Geocoder.() -> List<Address>?,
            withListener: Geocoder.(Geocoder.GeocodeListener) -> Unit
    ): List<Address>? {
        if (!Geocoder.isPresent()) return null
        val geocoder = Geocoder(context, Locale.getDefault())
        return try {
            if (Build.VERSION.SDK_INT >= 33) awaitGeocoder(geocoder, withListener) else geocoder.blocking()
        } catch (e: IOException) {
            null
        } catch (e: IllegalArgumentException) {
            null
        }
    }

    @RequiresApi(33)
    private fun awaitGeocoder(
            geocoder: Geocoder,
            ask: Geocoder.(Geocoder.GeocodeListener) -> Unit
    ): List<Address>? {
        val answered = CountDownLatch(1)
        var addresses: List<Address>? = null
        geocoder.ask(object : Geocoder.GeocodeListener {
            override fun onGeocode(found: MutableList<Address>) {
                addresses = found
                answered.countDown()
            }

            override fun onError(errorMessage: String?) {
                answered.countDown()
            }
        })
        answered.await(GEOCODER_WAIT_SECONDS, TimeUnit.SECONDS)
        return addresses
    }

    private fun Address.addressText(): String? =
            (0..maxAddressLineIndex).mapNotNull { getAddressLine(it) }
                    .joinToString(", ")
                    .ifEmpty { null }

    private fun Address.components(): AddressComponents = AddressComponents(listOfNotNull(
            thoroughfare?.let { AddressComponent(it, listOf("route")) },
            subLocality?.let { AddressComponent(it, listOf("sublocality", "political")) },
            locality?.let { AddressComponent(it, listOf("locality", "political")) },
            adminArea?.let { AddressComponent(it, listOf("administrative_area_level_1", "political")) },
            countryName?.let { AddressComponent(it, listOf("country", "political")) },
            postalCode?.let { AddressComponent(it, listOf("postal_code")) }
    ))
}
