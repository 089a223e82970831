/*
 * Drives MainActivity through Compose test rules. One test registers and logs out on the Profile
 * screen. The other chooses a calculation method, school and 24-hour clock on Profile and checks
 * that Home's header and times follow. The RuleChain puts host outside the compose rule, so host
 * is set up before the activity launches and torn down after it closes. The second test expects
 * Home to show what OfflinePrayerCalculator gives for its coordinates.
 */
package com.ixvaria

import androidx.compose.ui.test.assertCountEquals
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.ixvaria.data.repository.OfflinePrayerCalculator
import com.ixvaria.data.repository.ProfileRepository
import com.ixvaria.utils.PrayerUtils
import java.time.LocalDate
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertNotEquals
import org.junit.Rule
import org.junit.Test
import org.junit.rules.RuleChain
import org.junit.runner.RunWith

@RunWith(AndroidJUnit4::class)
class ProfileTest {
    private val host = AppHost(services = false)
    private val compose = createAndroidComposeRule<MainActivity>()

    @get:Rule
    val rules: RuleChain = RuleChain.outerRule(host).around(compose)


    @Test
    fun registerShowsZeroedCountersAndLogOutReturnsToTheForm() {
        // Logs out first so the form shows regardless of the profile state an earlier run left
        // behind.
        runBlocking { ProfileRepository(host.app).logout() }
        compose.onNodeWithContentDescription("Profile").performClick()
        compose.waitForText("Register")
        compose.onNodeWithText("Phone").performTextInput("0300 1234567")
        compose.onNodeWithText("Register").performClick()
        compose.waitForIdle()
        // With only a phone number entered, Register must not log in.
        compose.onAllNodesWithText("Log out").assertCountEquals(0)
        compose.onNodeWithText("Name").performTextInput("Aisha")
        compose.onNodeWithText("Register").performClick()
        compose.waitForText("Log out")
        compose.onNodeWithText("Aisha").assertExists()
        compose.onNodeWithText("0300 1234567").assertExists()
        // A new profile shows two zero counts and two zero-day counts.
        compose.onAllNodesWithText("0").assertCountEquals(2)
        compose.onAllNodesWithText("0 days").assertCountEquals(2)
        compose.onNodeWithText("None yet").assertExists()
        compose.onNodeWithText("Log out").performClick()
        compose.waitForText("Register")
    }

    @Test
    fun aMethodChosenOnProfileChangesHome() {
        val (latitude, longitude) = 51.5194 to -0.0699
        val karachi = OfflinePrayerCalculator.calculate(latitude, longitude, LocalDate.now(), method = 1)
        val league = OfflinePrayerCalculator.calculate(latitude, longitude, LocalDate.now(), method = 3)
        // If both methods gave the same Isha here, the checks below could not tell which method
        // Home uses.
        assertNotEquals(karachi.isha, league.isha)
        compose.waitForText("Univ. of Islamic Sciences, Karachi | Hanafi")
        compose.waitForText(PrayerUtils.formatTime12(karachi.isha))
        compose.onNodeWithContentDescription("Profile").performClick()
        compose.onNodeWithText("Muslim World League").performScrollTo().performClick()
        compose.onNodeWithText("Shafi").performScrollTo().performClick()
        // With 24-hour on, Home shows the raw HH:mm strings, so the Shafi times below are matched
        // without formatTime12.
        compose.onNodeWithText("24-hour").performScrollTo().performClick()
        compose.onNodeWithContentDescription("Home").performClick()
        compose.waitForText("Muslim World League | Shafi")
        val shafi = OfflinePrayerCalculator.calculate(latitude, longitude, LocalDate.now(), method = 3, school = 0)
        compose.waitForText(shafi.isha)
        // Asr depends on the school, so this confirms the Shafi choice as well as the method.
        compose.onNodeWithText(shafi.asr).assertExists()
    }
}
