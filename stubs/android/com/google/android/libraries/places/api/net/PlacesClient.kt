// Stand-in for the Places SDK's PlacesClient (com.google.android.libraries.places; only unusable
// 6.x versions are served; the real one asks Google's servers and the Play services location).
// This one answers from Android's own LocationManager and Geocoder, see DevicePlaces.
package com.google.android.libraries.places.api.net

import android.content.Context
import com.google.android.gms.common.api.ApiException
import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks
import com.google.android.libraries.places.api.model.PlaceLikelihood

/**
 * This is a class with only findCurrentPlace and fetchPlace, unlike the SDK's interface, which
 * also offers autocomplete predictions and photos.
 */
class PlacesClient internal constructor(private val context: Context) {

    /**
     * The place where the device is: its last known location (GPS, then network, then passive
     * provider), as one likelihood. Fails with an [ApiException] of `CommonStatusCodes.ERROR`
     * when the device knows no location, or `DEVELOPER_ERROR` without the location permission.
     */
    fun findCurrentPlace(request: FindCurrentPlaceRequest): Task<FindCurrentPlaceResponse> {
        val spot = try {
            DevicePlaces.currentSpot(context)
        } catch (e: ApiException) {
            return Tasks.forException(e)
        }
        return DevicePlaces.answer(DevicePlaces.needsGeocoder(request.placeFields)) {
            val place = DevicePlaces.place(context, spot, request.placeFields)
            // Always one likelihood, built from the device's own spot; the SDK's answer can list
            // several nearby places.
            FindCurrentPlaceResponse(listOf(PlaceLikelihood(place)))
        }
    }

    /**
     * The place with this id, as made by [findCurrentPlace] or the autocomplete screen (the id
     * holds the coordinates). Fails with an [ApiException] of `CommonStatusCodes.ERROR` for an id
     * that the stand-in did not make.
     */
    fun fetchPlace(request: FetchPlaceRequest): Task<FetchPlaceResponse> =
            DevicePlaces.answer(DevicePlaces.needsGeocoder(request.placeFields)) {
                val spot = DevicePlaces.spotOf(request.placeId)
                FetchPlaceResponse(DevicePlaces.place(context, spot, request.placeFields))
            }
}
