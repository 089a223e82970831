/*
 * Checks where PrayerRepository and HadithRepository take their answers from. Prayer times come
 * from the live service, then today's saved copy, then the offline calculation; the hadith comes
 * from the live files or the bundled entry. stopServices points both service URLs at a loopback
 * port where the tests expect no answer. These properties are process-wide, so each change is
 * followed by building new repositories. The online call must run before stopServices so that a
 * copy for today exists.
 */
package com.ixvaria

import androidx.test.ext.junit.runners.AndroidJUnit4
import com.ixvaria.data.api.AlAdhanApi
import com.ixvaria.data.api.AlAdhanData
import com.ixvaria.data.api.AlAdhanResponse
import com.ixvaria.data.repository.HadithRepository
import com.ixvaria.data.repository.PrayerRepository
import com.ixvaria.di.AppModule
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith

/** PrayerRepository's and HadithRepository's fallbacks, with the stub services and without. */
@RunWith(AndroidJUnit4::class)
class PrayerDataTest {
    /**
     * JUnit reads rules from public fields or getters, and a Kotlin property's backing field is
     * private, so the annotation targets the getter.
     */
    @get:Rule
    val host = AppHost()

    private fun stopServices() {
        System.setProperty("ixvaria.aladhan.url", "http://127.0.0.1:9/")
        System.setProperty("ixvaria.hadith.url", "http://127.0.0.1:9/")
    }

    @Test
    fun prayerTimesFallBackToTodaysCopyThenToTheCalculation() = runBlocking {
        val online = PrayerRepository(AppModule.alAdhanApi(), host.app).getPrayerTimes(24.86, 67.0).getOrThrow()
        assertEquals("AlAdhan", online.source)
        assertTrue(online.hijriDate.isNotBlank() && online.hijriMonth in 1..12)
        stopServices()
        val offline = PrayerRepository(AppModule.alAdhanApi(), host.app)
        val saved = offline.getPrayerTimes(24.86, 67.0).getOrThrow()
        // Only the source may differ: every time and Hijri field of the saved copy must equal the
        // live answer's.
        assertEquals(online.copy(source = "Saved for today"), saved)
        // Other settings or another place miss today's copy.
        assertEquals("Calculated offline", offline.getPrayerTimes(24.86, 67.0, method = 3).getOrThrow().source)
        assertEquals("Calculated offline", offline.getPrayerTimes(33.7, 73.0).getOrThrow().source)
    }

    @Test
    fun anAnswerWithAnInvalidTimeIsNotUsed() = runBlocking {
        val api = object : AlAdhanApi {
            // The answer reports code 200 but holds an impossible Fajr hour and minute, so the
            // whole answer must be dropped, not just that field.
            override suspend fun getTimingsByCoordinates(date: String, latitude: Double, longitude: Double, method: Int, school: Int) =
                AlAdhanResponse(200, AlAdhanData(mapOf("Fajr" to "25:61", "Sunrise" to "06:30", "Dhuhr" to "12:30",
                    "Asr" to "16:00", "Maghrib" to "18:00", "Isha" to "19:30", "Imsak" to "05:00"), null))
        }
        val times = PrayerRepository(api, host.app).getPrayerTimes(24.86, 67.0).getOrThrow()
        assertEquals("Calculated offline", times.source)
        assertNotEquals("25:61", times.fajr)
    }

    @Test
    fun hadithIsTheBundledEntryUntilAllThreeTextsAreFetched() = runBlocking {
        val bundled = HadithRepository(host.app).getBundledHadith()
        // Kept so the working URL can be put back after the offline check.
        val service = System.getProperty("ixvaria.hadith.url")
        stopServices()
        assertEquals(bundled, HadithRepository(host.app).getTodayHadith())
        System.setProperty("ixvaria.hadith.url", service)
        val fetched = HadithRepository(host.app).getTodayHadith()
        assertEquals(bundled.source, fetched.source)
        // The source stays the bundled one's, while the text, the Arabic and the Urdu must all
        // differ from the bundled entry.
        assertTrue(fetched.text.startsWith("Narrated") && fetched.arabic != bundled.arabic && fetched.urdu != bundled.urdu)
    }
}
