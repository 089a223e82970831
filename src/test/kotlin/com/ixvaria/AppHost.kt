package com.ixvaria

import android.Manifest
import android.app.Application
import android.content.Context
import android.location.Address
import android.location.Location
import android.location.LocationManager
import androidx.datastore.core.DataStore
import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.core.edit
import androidx.test.core.app.ApplicationProvider
import com.ixvaria.data.repository.ProfileRepository
import com.ixvaria.data.repository.ProfileState
import com.ixvaria.stubs.AlAdhanStub
import com.ixvaria.stubs.HadithFilesStub
import com.sun.net.httpserver.HttpServer
import java.util.Locale
import kotlin.concurrent.thread
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import androidx.compose.ui.test.junit4.ComposeTestRule
import androidx.compose.ui.test.onAllNodesWithText
import org.junit.rules.ExternalResource
import org.robolectric.Shadows.shadowOf

/**
 * What the app finds on a phone: the stub services of stubs/ on this machine (or none, to test the
 * fallbacks), and optionally a location fix with its place name.
 */
class AppHost(
    private val services: Boolean = true,
    private val fix: Pair<Double, Double>? = 51.5194 to -0.0699,
    private val place: String = "Whitechapel",
    private val permitted: Boolean = true,
) : ExternalResource() {
    private val servers = mutableListOf<HttpServer>()
    val app: Application get() = ApplicationProvider.getApplicationContext()

    override fun before() {
        if (services) {
            val alAdhan = AlAdhanStub.start().also(servers::add)
            val hadith = HadithFilesStub.start().also(servers::add)
            System.setProperty("ixvaria.aladhan.url", "http://127.0.0.1:${alAdhan.address.port}/")
            System.setProperty("ixvaria.hadith.url", "http://127.0.0.1:${hadith.address.port}/")
        } else {
            // A closed port on this machine: every request fails at once.
            System.setProperty("ixvaria.aladhan.url", "http://127.0.0.1:9/")
            System.setProperty("ixvaria.hadith.url", "http://127.0.0.1:9/")
        }
        if (permitted) grantLocation()
        val manager = shadowOf(app.getSystemService(LocationManager::class.java))
        manager.setProviderEnabled(LocationManager.GPS_PROVIDER, fix != null)
        manager.setProviderEnabled(LocationManager.NETWORK_PROVIDER, false)
        fix?.let { (latitude, longitude) ->
            manager.setLastKnownLocation(LocationManager.GPS_PROVIDER, location(latitude, longitude, 25f))
            addresses(listOf(address(latitude, longitude, place)))
        }
    }

    override fun after() {
        // The app's one DataStore outlives the test, and an edit that the app began on the main
        // thread ends there: run that thread until the store takes an edit of its own, so that
        // Robolectric's reset of the thread leaves no edit half-done to hold the store for good.
        val settled = thread(isDaemon = true) { runBlocking { profileStore().edit { } } }
        idleUntil { !settled.isAlive }
        servers.forEach { it.stop(0) }
        System.clearProperty("ixvaria.aladhan.url")
        System.clearProperty("ixvaria.hadith.url")
    }

    fun grantLocation() =
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION)

    /** The DataStore behind ProfileRepository. */
    @Suppress("UNCHECKED_CAST")
    fun profileStore() = Class.forName("com.ixvaria.data.repository.ProfileRepositoryKt")
        .getMethod("access\$getProfileDataStore", Context::class.java).invoke(null, app) as DataStore<Preferences>

    /** The registered profile, as ProfileRepository reads it. */
    fun profile() = runBlocking { ProfileRepository(app).profileFlow.first() } as ProfileState.Registered

    /** The answer of every Geocoder, by location or by name. */
    fun addresses(list: List<Address>) {
        GeocoderShadow.addresses = list
    }

    fun simulateFix(latitude: Double, longitude: Double, accuracy: Float) =
        shadowOf(app.getSystemService(LocationManager::class.java)).simulateLocation(location(latitude, longitude, accuracy))

    companion object {
        fun location(latitude: Double, longitude: Double, accuracy: Float) = Location(LocationManager.GPS_PROVIDER).apply {
            this.latitude = latitude
            this.longitude = longitude
            this.accuracy = accuracy
            time = System.currentTimeMillis()
            elapsedRealtimeNanos = android.os.SystemClock.elapsedRealtimeNanos()
        }

        fun address(latitude: Double, longitude: Double, locality: String) = Address(Locale.UK).apply {
            this.latitude = latitude
            this.longitude = longitude
            this.locality = locality
            adminArea = "London"
        }
    }
}

/** Waits until a node with the text is in the tree. */
fun ComposeTestRule.waitForText(text: String, substring: Boolean = false) =
    waitUntil(timeoutMillis = 15_000) { onAllNodesWithText(text, substring).fetchSemanticsNodes().isNotEmpty() }

/** Runs the main looper until [done] holds, or the time is up; for what the app finishes on the main thread. */
fun idleUntil(timeoutMillis: Long = 10_000, done: () -> Boolean) {
    val deadline = System.currentTimeMillis() + timeoutMillis
    while (!done() && System.currentTimeMillis() < deadline) {
        shadowOf(android.os.Looper.getMainLooper()).idle()
        Thread.sleep(10)
    }
}
