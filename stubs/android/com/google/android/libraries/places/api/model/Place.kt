// Stand-in for the Places SDK's Place (com.google.android.libraries.places; only unusable 6.x
// versions are served). A place as the Places stand-in answers it from the device's own location
// and Geocoder: only the fields the request asked for are set, the others are null.
package com.google.android.libraries.places.api.model

import android.os.Parcel
import android.os.Parcelable
import com.google.android.gms.maps.model.LatLng

class Place internal constructor(
        val id: String?,
        val name: String?,
        val address: String?,
        val latLng: LatLng?,
        val addressComponents: AddressComponents?
) : Parcelable {

    /** The place data a request can ask for. */
    enum class Field {
        /**
         * Only five fields, while the real Place.Field also has many others, such as PHONE_NUMBER
         * and RATING.
         */
        ID,
        NAME,
        ADDRESS,
        LAT_LNG,
        ADDRESS_COMPONENTS
    }

    override fun describeContents(): Int = 0

    /** Parcelable so that the autocomplete screen can hand the picked place back in its result. */
    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeString(id)
        parcel.writeString(name)
        parcel.writeString(address)
        parcel.writeInt(if (latLng == null) 0 else 1)
        latLng?.let {
            parcel.writeDouble(it.latitude)
            parcel.writeDouble(it.longitude)
        }
        val components = addressComponents?.asList()
        parcel.writeInt(components?.size ?: -1)
        components?.forEach {
            parcel.writeString(it.name)
            parcel.writeStringList(it.types)
        }
    }

    companion object {
        @JvmField
        val CREATOR = object : Parcelable.Creator<Place> {
            override fun createFromParcel(parcel: Parcel): Place {
                val id = parcel.readString()
                val name = parcel.readString()
                val address = parcel.readString()
                val latLng = if (parcel.readInt() == 0) null else LatLng(parcel.readDouble(), parcel.readDouble())
                val count = parcel.readInt()
                val components = if (count < 0) null else AddressComponents((0 until count).map {
                    AddressComponent(parcel.readString().orEmpty(), parcel.createStringArrayList().orEmpty())
                })
                return Place(id, name, address, latLng, components)
            }

            override fun newArray(size: Int): Array<Place?> = arrayOfNulls(size)
        }
    }
}
