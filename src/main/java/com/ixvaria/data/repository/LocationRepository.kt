/*
 * Wraps LocationManager and Geocoder for one-shot and streaming location work. The one-shot calls
 * switch to the IO dispatcher: last known fix, reverse geocoding and address search. Platform
 * exceptions in them are caught with runCatching and turned into null or a coordinate fallback.
 * observeAccurateLocation is a callbackFlow. It registers one listener with the GPS and network
 * providers on the main looper and removes it when collection ends.
 */
package com.ixvaria.data.repository

import android.annotation.SuppressLint
import android.content.Context
import android.location.Address
import android.location.Geocoder
import android.location.Location
import android.location.LocationListener
import android.location.LocationManager
import android.os.Build
import android.os.Looper
import dagger.hilt.android.qualifiers.ApplicationContext
import java.util.Locale
import javax.inject.Inject
import javax.inject.Singleton
import kotlin.coroutines.resume
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.channels.awaitClose
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.callbackFlow
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.coroutines.withContext

/** The platform's LocationManager and Geocoder; without the location permission every call finds nothing. */
@Singleton
class LocationRepository @Inject constructor(
    @ApplicationContext private val context: Context
) {
    /**
     * Fetched once from the application context and shared by every call on this singleton.
     */
    private val locationManager = context.getSystemService(Context.LOCATION_SERVICE) as LocationManager

    /** The most accurate last known fix of all providers, as latitude to longitude, or null. */
    @SuppressLint("MissingPermission")
    suspend fun getLastLocation(): Pair<Double, Double>? = withContext(Dispatchers.IO) {
        // Only enabled providers are asked, and a provider that throws is skipped. Example: cached
        // fixes with accuracy 20 m and 5 m pick the 5 m one. A fix with no accuracy ranks as
        // Float.MAX_VALUE, so it wins only when nothing better exists.
        locationManager.getProviders(true)
            .mapNotNull { provider -> runCatching { locationManager.getLastKnownLocation(provider) }.getOrNull() }
            .minByOrNull { if (it.hasAccuracy()) it.accuracy else Float.MAX_VALUE }
            ?.let { it.latitude to it.longitude }
    }

    /** A short place name for the point, or its coordinates when the Geocoder knows none. */
    suspend fun getLocationName(lat: Double, lng: Double): String = withContext(Dispatchers.IO) {
        // An exception or an empty result both leave address null.
        val address = runCatching {
            @Suppress("DEPRECATION")
            Geocoder(context, Locale.getDefault()).getFromLocation(lat, lng, 1)?.firstOrNull()
        }.getOrNull()
        // Locale.US keeps a '.' decimal separator in every locale. Example: 24.86073, 67.00112
        // becomes "24.8607, 67.0011". The fallback also covers placeName returning null.
        address?.let { placeName(it) } ?: "%.4f, %.4f".format(Locale.US, lat, lng)
    }

    /** Fixes from the GPS and network providers as they come, until the collector stops. */
    @SuppressLint("MissingPermission")
    fun observeAccurateLocation(): Flow<LocationFix> = callbackFlow {
        // trySend does not suspend, because the listener runs on the main looper outside the
        // flow's coroutine. A fix without accuracy is ranked as Float.MAX_VALUE, as in
        // getLastLocation.
        val listener = LocationListener { location: Location ->
            trySend(LocationFix(location.latitude, location.longitude, if (location.hasAccuracy()) location.accuracy else Float.MAX_VALUE))
        }
        // Passive and other providers are left out.
        val providers = locationManager.getProviders(true)
            .filter { it == LocationManager.GPS_PROVIDER || it == LocationManager.NETWORK_PROVIDER }
        // Closing with an exception ends the flow with that error for the collector. The forEach
        // then registers nothing, and awaitClose returns at once.
        if (providers.isEmpty()) close(IllegalStateException("Location is turned off"))
        // Asks for updates at most every 1000 ms with no minimum distance. Both providers share
        // one listener, so their fixes arrive interleaved.
        providers.forEach { locationManager.requestLocationUpdates(it, 1_000L, 0f, listener, Looper.getMainLooper()) }
        // Runs on cancel or close; without it the listener would stay registered.
        awaitClose { locationManager.removeUpdates(listener) }
    }

    /** The first place the Geocoder finds for the query, as latitude to longitude, or null. */
    suspend fun searchAddress(query: String): Pair<Double, Double>? = withContext(Dispatchers.IO) {
        val geocoder = Geocoder(context, Locale.getDefault())
        val address = runCatching {
            // On API 33 and above, the asynchronous listener is bridged into the coroutine. A
            // geocoding error resumes with null rather than throwing.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                suspendCancellableCoroutine<Address?> { continuation ->
                    geocoder.getFromLocationName(query, 1, object : Geocoder.GeocodeListener {
                        override fun onGeocode(addresses: MutableList<Address>) = continuation.resume(addresses.firstOrNull())
                        override fun onError(errorMessage: String?) = continuation.resume(null)
                    })
                }
            } else {
                // The older blocking call is acceptable here because this block already runs on
                // the IO dispatcher.
                @Suppress("DEPRECATION")
                geocoder.getFromLocationName(query, 1)?.firstOrNull()
            }
        }.getOrNull()
        // An address that lacks either coordinate counts as not found.
        address?.takeIf { it.hasLatitude() && it.hasLongitude() }?.let { it.latitude to it.longitude }
    }

    /**
     * Takes the first present of subLocality, locality or subAdminArea, plus adminArea or
     * countryName. distinct drops a repeat, so locality "Lahore" with adminArea "Punjab" gives
     * "Lahore, Punjab", but two equal names give one. No parts joins to "", which becomes null.
     */
    private fun placeName(address: Address): String? =
        listOfNotNull(address.subLocality ?: address.locality ?: address.subAdminArea, address.adminArea ?: address.countryName)
            .distinct().joinToString(", ").ifBlank { null }
}
