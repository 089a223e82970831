package com.ixvaria

import android.location.Address
import android.location.Geocoder
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.annotation.Resetter

/**
 * The platform Geocoder as the tests set it: every instance answers with [addresses] (Robolectric's
 * own shadow keeps its answer per instance, and the app makes a Geocoder per lookup).
 */
@Implements(Geocoder::class)
class GeocoderShadow {
    @Implementation
    fun getFromLocation(latitude: Double, longitude: Double, maxResults: Int): List<Address> = addresses.take(maxResults)

    @Implementation
    fun getFromLocationName(locationName: String, maxResults: Int, listener: Geocoder.GeocodeListener) =
        listener.onGeocode(addresses.take(maxResults).toMutableList())

    companion object {
        @JvmStatic
        var addresses: List<Address> = emptyList()

        @Resetter
        @JvmStatic
        fun reset() {
            addresses = emptyList()
        }
    }
}
