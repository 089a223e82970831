/*
 * Drives Find, the mosque detail and Saved against mosques written straight into the app's
 * database before MainActivity starts. AppHost is the outer rule, so its stub services, location
 * fix and Geocoder answer are in place before the empty compose rule attaches. Each test then
 * starts the activity itself through launchWith, after its rows exist. Results are checked on
 * screen and also read back from the profile and the stored row.
 */
package com.ixvaria

import android.content.Intent
import androidx.compose.ui.test.assertCountEquals
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import androidx.test.core.app.ActivityScenario
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.ixvaria.data.model.Mosque
import com.ixvaria.data.repository.ProfileRepository
import com.ixvaria.di.AppModule
import java.time.LocalDate
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf

/** Find, the mosque detail and Saved, on mosques stored through the app's DAO. */
@RunWith(AndroidJUnit4::class)
class FindTest {
    /**
     * Default host: stub services up, location granted, a fix and the Geocoder answer
     * "Whitechapel" in "London", which the detail is expected to show as "Whitechapel, London".
     */
    private val host = AppHost()
    /**
     * The empty rule starts no activity, so rows can be inserted before launch.
     */
    private val compose = createEmptyComposeRule()

    /**
     * The chain runs host.before ahead of the compose rule and host.after only once the compose
     * rule is done.
     */
    @get:Rule
    val rules: RuleChain = RuleChain.outerRule(host).around(compose)

    /**
     * East London Mosque has all five jamaat times, Brick Lane only Fajr and Regent's Park only a
     * phone, so unset fields and a share without Jummah can be checked.
     */
    private val mosques = listOf(
        Mosque(name = "East London Mosque", latitude = 51.5175, longitude = -0.0652, fajrJamaat = "6:15 AM", dhuhrJamaat = "1:00 PM",
            asrJamaat = "2:30 PM", maghribJamaat = "4:00 PM", ishaJamaat = "7:30 PM"),
        Mosque(name = "Brick Lane Mosque", latitude = 51.5203, longitude = -0.0717, fajrJamaat = "6:20 AM"),
        Mosque(name = "Regent's Park Mosque", latitude = 51.5287, longitude = -0.1676, phone = "020 7724 3363"),
    )

    /**
     * Inserts through the app's own DAO and closes this handle before launch. East London Mosque
     * goes in first, and the second test reads it back as id 1.
     */
    private fun launchWith(stored: List<Mosque>): ActivityScenario<MainActivity> {
        val database = AppModule.database(host.app)
        runBlocking { stored.forEach { database.mosqueDao().insertMosque(it) } }
        database.close()
        return ActivityScenario.launch(MainActivity::class.java)
    }


    /**
     * The star swaps its description between "Save" and "Unsave", so waiting for the new one shows
     * the toggle has landed.
     */
    private fun waitForIcon(description: String) =
        compose.waitUntil(timeoutMillis = 10_000) { compose.onAllNodesWithContentDescription(description).fetchSemanticsNodes().isNotEmpty() }

    /**
     * Takes the first text of each node containing "Mosque", in tree order, and drops any text
     * that is not a fixture name, so the result is the on-screen order of the listed mosques.
     */
    private fun listed() = compose.onAllNodesWithText("Mosque", substring = true).fetchSemanticsNodes()
        .map { it.config[SemanticsProperties.Text].first().text }
        .filter { it in mosques.map(Mosque::name) }

    @Test
    fun listsNearestFirstOnceAFixComesAndFilters() {
        val scenario = launchWith(mosques)
        compose.onNodeWithContentDescription("Find").performClick()
        // The list has loaded once Regent's Park Mosque shows.
        compose.waitForText("Regent's Park Mosque")
        // From this fix, Brick Lane is about 60 m away, East London about 490 m (0.0025° north,
        // 0.0058° east at cos 51.5° ≈ 0.62) and Regent's Park about 6.7 km, which gives the
        // expected order and a single " km" entry.
        host.simulateFix(51.5200, -0.0710, 5f)
        compose.waitUntil(timeoutMillis = 10_000) { listed() == listOf("Brick Lane Mosque", "East London Mosque", "Regent's Park Mosque") }
        // Distances under a kilometre show in metres.
        compose.onAllNodesWithText(" km", substring = true).assertCountEquals(1)
        // Lowercase "east" is expected to match "East London Mosque", so the filter must ignore
        // case.
        compose.onNodeWithText("Search by name").performTextInput("east")
        // The filtered list must recompose before listed() reads the tree without waiting.
        compose.waitForIdle()
        assertEquals(listOf("East London Mosque"), listed())
        // Hardware back closes a detail, then returns to Home.
        compose.onNodeWithText("East London Mosque").performClick()
        compose.waitForText("Whitechapel, London")
        scenario.onActivity { it.onBackPressedDispatcher.onBackPressed() }
        compose.waitForText("Search by name")
        scenario.onActivity { it.onBackPressedDispatcher.onBackPressed() }
        compose.waitForText("Prayer Times")
    }

    @Test
    fun detailSavesConfirmsAndShares() {
        launchWith(mosques)
        // Registers a profile so confirming has a timingsVerified count to raise; host.profile()
        // casts to ProfileState.Registered and throws otherwise.
        runBlocking { ProfileRepository(host.app).register("Aisha", "0300") }
        compose.onNodeWithContentDescription("Find").performClick()
        compose.waitForText("East London Mosque")
        compose.onNodeWithText("East London Mosque").performClick()
        compose.waitForText("Whitechapel, London")
        // A field the fixture leaves unset shows as "Not entered".
        compose.onNodeWithText("Not entered").assertExists()
        // The star saves; Saved lists it and opens its detail; a second press unsaves.
        compose.onNodeWithContentDescription("Save").performClick()
        waitForIcon("Unsave")
        compose.onNodeWithContentDescription("Saved").performClick()
        compose.waitForText("East London Mosque")
        // The detail opened from Saved is the same mosque, and unsaving there must empty Saved.
        compose.onNodeWithText("East London Mosque").performClick()
        compose.onNodeWithContentDescription("Unsave").performClick()
        waitForIcon("Save")
        compose.onNodeWithContentDescription("Saved").performClick()
        compose.waitForText("No saved mosques yet. Tap the star on a mosque to keep it here.")
        compose.onNodeWithContentDescription("Find").performClick()
        compose.onNodeWithText("East London Mosque").performClick()
        // Share carries the times that are set; an intent no app takes shows the message.
        compose.onNodeWithText("Share").performScrollTo().performClick()
        // The next started activity is the share chooser, whose EXTRA_INTENT holds the ACTION_SEND
        // intent carrying the text.
        val chooser = shadowOf(host.app).nextStartedActivity
        val shared = chooser.getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java)!!.getStringExtra(Intent.EXTRA_TEXT)!!
        // Each time is followed by a newline, and Jummah is absent because the fixture gives none.
        // The text is the failure message.
        assertTrue(shared, shared.contains("Fajr: 6:15 AM\n") && shared.contains("Isha: 7:30 PM\n") && !shared.contains("Jummah"))
        // With checkActivities on, Robolectric throws ActivityNotFoundException for intents no
        // declared activity handles, so the Maps button hits the no-app path.
        shadowOf(host.app).checkActivities(true)
        compose.onNodeWithText("Google Maps").performScrollTo().performClick()
        compose.waitForText("No app is available for this action.")
        // Confirming records today, counts the confirmation and the profile's verified timings.
        compose.onNodeWithText("I confirm these jamaat times are correct now").performScrollTo().performClick()
        compose.onNodeWithText("Confirm").performClick()
        // LocalDate.toString gives the ISO form, for example 2024-03-01.
        compose.waitForText("Last checked: ${LocalDate.now()}")
        // The date shows first; the count and then the profile's verified timings follow it.
        idleUntil { host.profile().timingsVerified == 1 }
        assertEquals(1, host.profile().timingsVerified)
        // A fresh handle reads the stored row so its confirmation count can be checked, then is
        // closed again.
        val database = AppModule.database(host.app)
        val stored = runBlocking { database.mosqueDao().getMosqueById(1)!! }
        database.close()
        assertEquals(1, stored.confirmations)
        // The top bar's Back closes the detail and returns to Find.
        compose.onNodeWithContentDescription("Back").performClick()
        compose.waitForText("Search by name")
    }
}
