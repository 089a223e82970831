/*
 * Starts the app with no permission and no fix, and checks that it asks for both location
 * permissions and shows "Location unavailable". It then grants them, enables GPS, posts a fix and
 * delivers the permission result, and expects Home to reach its countdown.
 */
package com.ixvaria

import android.Manifest
import android.content.pm.PackageManager
import android.location.LocationManager
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.test.ext.junit.runners.AndroidJUnit4
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf

/** A new install: neither location permission is granted, and until one is the phone gives no fix. */
@RunWith(AndroidJUnit4::class)
class LocationPermissionTest {
    /**
     * No fix and no grant, so GPS stays disabled and only the request can unblock Home.
     */
    private val host = AppHost(fix = null, permitted = false)
    private val compose = createAndroidComposeRule<MainActivity>()

    @get:Rule
    val rules: RuleChain = RuleChain.outerRule(host).around(compose)

    @Test
    fun startAsksForLocationAndHomeLoadsOnceAllowed() {
        compose.waitForText("Location unavailable")
        compose.activityRule.scenario.onActivity { activity ->
            val request = shadowOf(activity).lastRequestedPermission
            assertEquals(
                listOf(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION),
                request.requestedPermissions.toList()
            )
            // Permission, provider and fix are all in place before the result arrives, since the
            // result is what the activity reacts to.
            host.grantLocation()
            shadowOf(activity.getSystemService(LocationManager::class.java)).setProviderEnabled(LocationManager.GPS_PROVIDER, true)
            host.simulateFix(51.5194, -0.0699, 25f)
            @Suppress("DEPRECATION")
            activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, IntArray(2) { PackageManager.PERMISSION_GRANTED })
        }
        compose.waitForText("Next:", substring = true)
    }
}
