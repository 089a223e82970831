/*
 * Tests the Sadqa flow: a mosque typed in, placed by place search and then by typed coordinates,
 * saved, and found on the Find tab. It also covers MosqueViewModel's location fixes, addMosque's
 * refusals and photo copy, and the contribution streak. In the UI test, host.addresses decides
 * what each place lookup returns. The other tests build MosqueViewModel through viewModel() and
 * read results back through the database's mosqueDao. saved() resets the save state before each
 * addMosque call and idles until a saved id or an error appears, so each result is read on its
 * own.
 */
package com.ixvaria

import android.net.Uri
import android.os.Looper
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.performTextClearance
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import androidx.datastore.preferences.core.edit
import androidx.datastore.preferences.core.intPreferencesKey
import androidx.datastore.preferences.core.stringPreferencesKey
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.ixvaria.data.model.Mosque
import com.ixvaria.data.repository.LocationRepository
import com.ixvaria.data.repository.MosqueRepository
import com.ixvaria.data.repository.ProfileRepository
import com.ixvaria.data.repository.ProfileState
import com.ixvaria.di.AppModule
import com.ixvaria.ui.screens.MosqueViewModel
import java.io.File
import java.time.LocalDate
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf

/** Sadqa: a mosque entered on the screen is stored and listed; addMosque's rules; the streak. */
@RunWith(AndroidJUnit4::class)
class SadqaTest {
    private val host = AppHost()
    private val compose = createAndroidComposeRule<MainActivity>()

    @get:Rule
    val rules: RuleChain = RuleChain.outerRule(host).around(compose)


    @Test
    fun aMosqueEnteredOnTheScreenIsSavedAndListedOnFind() {
        // Registered first, since the saved mosque must raise mosquesAdded and the streak to 1 at
        // the end.
        runBlocking { ProfileRepository(host.app).register("Bilal", "0301") }
        compose.onNodeWithText("Sadqa").performClick()
        compose.onNodeWithText("Mosque name").performTextInput("Masjid Al-Noor")
        // Times go in without AM or PM; the detail view later shows 13:15 as 1:15 PM and 5:30 as
        // 5:30 AM.
        listOf("Fajr" to "5:30", "Dhuhr" to "13:15", "Asr" to "4:45", "Maghrib" to "6:10", "Isha" to "8:00").forEach { (prayer, time) ->
            compose.onNodeWithText(prayer).performScrollTo().performTextInput(time)
        }
        // Toggles are picked by position among all toggleable nodes, so adding one above this
        // shifts which one is clicked.
        compose.onAllNodes(isToggleable())[0].performScrollTo().performClick()
        // A place search that finds nothing says so; one that finds a place moves the pin there.
        host.addresses(emptyList())
        // The empty address list makes this search fail; the same query is searched again after
        // the list is given one place.
        compose.onNodeWithText("Search a place").performScrollTo().performTextInput("Nowhere")
        compose.onNodeWithContentDescription("Search").performClick()
        compose.waitForText("Couldn't find that place.")
        host.addresses(listOf(AppHost.address(51.5203, -0.0717, "Spitalfields")))
        compose.onNodeWithContentDescription("Search").performClick()
        compose.waitForText("Spitalfields, London")
        // Typed coordinates move it again.
        compose.onNodeWithText("Enter exact coordinates instead").performScrollTo().performClick()
        // Set before typing, since the typed coordinates trigger the lookup that must produce this
        // label.
        host.addresses(listOf(AppHost.address(51.5, -0.1, "Westminster")))
        // The coordinate fields are found by the searched pin's values shown to seven decimals,
        // and are cleared before new values are typed.
        compose.onNodeWithText("51.5203000").performScrollTo().performTextClearance()
        compose.onNodeWithText("Latitude").performTextInput("51.5")
        compose.onNodeWithText("-0.0717000").performTextClearance()
        compose.onNodeWithText("Longitude").performTextInput("-0.1")
        compose.waitForText("Westminster, London")
        compose.onAllNodes(isToggleable())[1].performScrollTo().performClick()
        compose.onNodeWithText("Save mosque").performScrollTo().performClick()
        compose.waitForText("Mosque saved")
        compose.onNodeWithText("Add another mosque").performClick()
        // After Add another mosque, the form keeps the last pin's latitude for the next entry.
        compose.onNodeWithText("51.5").performScrollTo().assertExists()
        compose.onNodeWithContentDescription("Find").performClick()
        compose.waitForText("Masjid Al-Noor")
        compose.onNodeWithText("Masjid Al-Noor").performClick()
        compose.waitForText("1:15 PM")
        compose.onNodeWithText("5:30 AM").assertExists()
        assertEquals(1, host.profile().mosquesAdded)
        assertEquals(1, host.profile().currentStreak)
    }

    /**
     * Each call builds a new model, with its own location and save state, over the same database
     * the tests read back.
     */
    private fun viewModel(): MosqueViewModel {
        val database = AppModule.database(host.app)
        return MosqueViewModel(MosqueRepository(database.mosqueDao()), ProfileRepository(host.app), LocationRepository(host.app), host.app)
    }

    private fun MosqueViewModel.saved(mosque: Mosque): com.ixvaria.ui.screens.MosqueSaveState {
        resetSaveState()
        addMosque(mosque)
        idleUntil { saveState.value.savedId != null || saveState.value.error != null }
        return saveState.value
    }

    @Test
    fun currentLocationNarrowsToAPinpointFixOrSaysGpsIsUnavailable() {
        val model = viewModel()
        model.refreshLocation()
        // The fixes are fed only once locating is under way.
        idleUntil { model.locating.value }
        host.simulateFix(51.52, -0.07, 40f)
        // The first fix, accuracy 40, is published as location while locating continues.
        idleUntil { model.location.value?.accuracy == 40f }
        // Fixes come a few seconds apart.
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(3))
        host.simulateFix(51.5201, -0.0701, 60f)
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(3))
        host.simulateFix(51.5202, -0.0702, 8f)
        // Locating ends after the accuracy-8 fix, and location must hold that fix, not the
        // accuracy-60 one before it.
        idleUntil { !model.locating.value }
        assertEquals(8f, model.location.value!!.accuracy)
        assertEquals(null, model.locationError.value)
        // The gps provider is turned off on Robolectric's shadow LocationManager, and a fresh
        // model then tries again.
        shadowOf(host.app.getSystemService(android.location.LocationManager::class.java)).setProviderEnabled("gps", false)
        val offline = viewModel()
        offline.refreshLocation()
        idleUntil { offline.locationError.value != null }
        assertEquals("GPS unavailable. Enable location or choose the mosque pin.", offline.locationError.value)
    }

    /**
     * Each refusal case below changes a single field of this otherwise accepted mosque.
     */
    private val valid = Mosque(name = "Masjid", latitude = 24.86, longitude = 67.0, fajrJamaat = "5:30 AM", dhuhrJamaat = "1:15 PM",
        asrJamaat = "4:45 PM", maghribJamaat = "6:10 PM", ishaJamaat = "8:00 PM")

    @Test
    fun addMosqueRefusesBadInputAndCopiesThePhoto() {
        val model = viewModel()
        // A name of only spaces counts as empty.
        assertEquals("Enter a mosque name.", model.saved(valid.copy(name = "  ")).error)
        assertEquals("Check the Asr time.", model.saved(valid.copy(asrJamaat = "4:75 PM")).error)
        assertEquals("Check the Jummah time.", model.saved(valid.copy(jumuahTime = "noon")).error)
        assertEquals("Choose a valid mosque location.", model.saved(valid.copy(latitude = 95.0)).error)
        val dao = AppModule.database(host.app).mosqueDao()
        // None of the refused calls may have stored a row.
        assertEquals(emptyList<Mosque>(), runBlocking { dao.getAllMosques().first() })
        val photo = File(host.app.cacheDir, "board.jpg").apply { writeBytes(byteArrayOf(1, 2, 3, 4)) }
        val id = model.saved(valid.copy(photoUri = Uri.fromFile(photo).toString())).savedId!!
        val stored = runBlocking { dao.getMosqueById(id)!! }
        val copy = File(Uri.parse(stored.photoUri).path!!)
        // addMosque stores a copy in filesDir/timetables rather than pointing at the cache file,
        // and sets hasPhoto; the copy's bytes must match the original's.
        assertTrue(stored.hasPhoto && copy.parentFile == File(host.app.filesDir, "timetables"))
        assertArrayEquals(photo.readBytes(), copy.readBytes())
    }

    @Test
    fun streakExtendsFromYesterdayKeepsTodayElseRestarts() = runBlocking {
        val profiles = ProfileRepository(host.app)
        profiles.register("Bilal", "0301")
        val store = host.profileStore()
        // Writes the streak fields straight into the profile preferences, so these key names must
        // match the ones ProfileRepository reads.
        suspend fun lastDay(daysAgo: Long, streak: Int, longest: Int) = store.edit {
            it[stringPreferencesKey("last_contribution_date")] = LocalDate.now().minusDays(daysAgo).toString()
            it[intPreferencesKey("streak")] = streak
            it[intPreferencesKey("longest_streak")] = longest
        }
        suspend fun streaks() = (profiles.profileFlow.first() as ProfileState.Registered).let { it.currentStreak to it.longestStreak }
        lastDay(1, 3, 3)
        profiles.incrementMosquesAdded()
        // The last contribution was yesterday with streak 3, so today's contribution makes both
        // the streak and the longest 4.
        assertEquals(4 to 4, streaks())
        profiles.incrementMosquesAdded()
        // A second contribution on the same day leaves both at 4.
        assertEquals(4 to 4, streaks())
        lastDay(2, 4, 4)
        profiles.incrementMosquesAdded()
        // A two-day gap restarts the streak at 1 while the longest stays 4.
        assertEquals(1 to 4, streaks())
        // All three calls count, whatever each did to the streak.
        assertEquals(3, (profiles.profileFlow.first() as ProfileState.Registered).mosquesAdded)
    }
}
