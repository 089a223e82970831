/*
 * Starts MainActivity under three hosts picked by the runner parameter and checks what Home shows.
 * With services up it expects the times and hadith texts, with services down the offline times, an
 * unreachable notice and no hadith, and with no fix the location prompt. Expected times come from
 * OfflinePrayerCalculator for the same coordinates and today's date, formatted by
 * PrayerUtils.formatTime12.
 */
package com.ixvaria

import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.assertCountEquals
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import com.ixvaria.data.repository.OfflinePrayerCalculator
import com.ixvaria.utils.PrayerUtils
import java.time.LocalDate
import org.junit.Rule
import org.junit.Test
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.robolectric.ParameterizedRobolectricTestRunner

/** Home as the app starts it, for each host: services up, services down, no location. */
@RunWith(ParameterizedRobolectricTestRunner::class)
class HomeTest(private val case: String) {
    /**
     * Services are on only for "services up" and the fix is null only for "no location". "services
     * down" keeps the fix so the offline calculation has coordinates.
     */
    private val host = AppHost(services = case == "services up", fix = if (case == "no location") null else 24.8607 to 67.0011)
    private val compose = createAndroidComposeRule<MainActivity>()

    @get:Rule
    val rules: RuleChain = RuleChain.outerRule(host).around(compose)


    @Test
    fun showsTodayForItsHost() {
        // Computed for every case, but the no-location branch does not use it.
        val expected = OfflinePrayerCalculator.calculate(24.8607, 67.0011, LocalDate.now())
        when (case) {
            "services up" -> {
                // Even with services up, the offline Fajr and Isha are expected, so the stub's
                // answer must agree with OfflinePrayerCalculator here.
                compose.waitForText(PrayerUtils.formatTime12(expected.fajr))
                compose.onNodeWithText(PrayerUtils.formatTime12(expected.isha)).assertExists()
                compose.onAllNodesWithText("AlAdhan is unreachable", substring = true).assertCountEquals(0)
                // The bundled hadith, then the texts fetched from the hadith service.
                compose.waitForText("Narrated", substring = true)
                // The Urdu button can sit below the fold, so it is scrolled into view before the
                // click.
                compose.onNodeWithText("Urdu").performScrollTo().performClick()
                compose.waitForText("روایت", substring = true)
            }
            "services down" -> {
                compose.waitForText("AlAdhan is unreachable. Showing: Calculated offline")
                compose.onNodeWithText(PrayerUtils.formatTime12(expected.fajr)).assertExists()
                // With services down, no text containing "Narrated" may appear.
                compose.onAllNodesWithText("Narrated", substring = true).assertCountEquals(0)
            }
            else -> {
                compose.waitForText("Enable location access and GPS, then refresh.")
                compose.onNodeWithText("Location unavailable").assertExists()
                compose.onNodeWithText("Refresh").assertExists()
            }
        }
    }

    companion object {
        @JvmStatic
        @ParameterizedRobolectricTestRunner.Parameters(name = "{0}")
        fun cases() = listOf(arrayOf<Any>("services up"), arrayOf<Any>("services down"), arrayOf<Any>("no location"))
    }
}
