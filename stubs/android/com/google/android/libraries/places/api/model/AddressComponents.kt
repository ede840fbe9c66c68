// Stand-in for the Places SDK's AddressComponents and AddressComponent (com.google.android.
// libraries.places; only unusable 6.x versions are served): the parts of a place's address, here
// taken from Android's Geocoder Address.
package com.google.android.libraries.places.api.model

/** One part of an address, e.g. the locality "Pune" with the types "locality" and "political". */
class AddressComponent internal constructor(val name: String, val types: List<String>)

/** The parts of a place's address, most specific first. */
class AddressComponents internal constructor(private val components: List<AddressComponent>) {

    fun asList(): List<AddressComponent> = components
}
