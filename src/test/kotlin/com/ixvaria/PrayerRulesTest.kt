/*
 * Tests PrayerUtils' countdown, end-time, progress and formatting helpers against a faked local
 * clock, and OfflinePrayerCalculator's answers for method, school and impossible input. clockAt
 * fakes the clock by replacing the JVM's default time zone, which is process-wide. The zone saved
 * when the test instance is built is therefore put back by restoreZone after every test.
 */
package com.ixvaria

import com.ixvaria.data.repository.OfflinePrayerCalculator
import com.ixvaria.utils.PrayerUtils
import java.time.LocalDate
import java.util.Calendar
import java.util.SimpleTimeZone
import java.util.TimeZone
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test

class PrayerRulesTest {
    private val zone = TimeZone.getDefault()

    @After
    fun restoreZone() = TimeZone.setDefault(zone)

    /** Makes the local clock read [hour]:[minute] now, give or take the seconds. */
    private fun clockAt(hour: Int, minute: Int) {
        val utc = Calendar.getInstance(TimeZone.getTimeZone("UTC"))
        // Minutes to add to UTC. At 10:15 UTC a target of 22:00 gives 1320 - 615 = 705, and a
        // target of 02:00 gives 120 - 615 = -495, so the offset can be negative.
        val offset = (hour * 60 + minute) - (utc.get(Calendar.HOUR_OF_DAY) * 60 + utc.get(Calendar.MINUTE))
        TimeZone.setDefault(SimpleTimeZone(offset * 60_000, "Test"))
    }

    private val day = listOf("05:00", "12:30", "16:00", "18:00", "20:00")

    @Test
    fun countdownAfterIshaRunsToTomorrowsFajr() {
        clockAt(22, 0)
        val (name, countdown, tomorrow) = PrayerUtils.getCountdownToNext(day)
        assertEquals("Fajr", name)
        assertTrue(tomorrow)
        // From 22:00 to 05:00 is seven hours; seconds that pass while the test runs can drop the
        // countdown to 6:59.
        assertTrue(countdown, countdown.startsWith("6:59:") || countdown.startsWith("7:00:"))
        clockAt(13, 0)
        // At 13:00 the current index is 1, since 12:30 has passed, so the next prayer is index 2
        // at 16:00, still today.
        assertEquals(Triple("Asr", false, 2), PrayerUtils.getCountdownToNext(day).let { Triple(it.first, it.third, PrayerUtils.getCurrentPrayerIndex(day) + 1) })
    }

    @Test
    fun endTimesAndProgressWrapPastMidnight() {
        // Index 0 ends at the third argument when one is given, and at the next time in the list
        // when it is empty; the last index wraps to the first.
        assertEquals("06:30", PrayerUtils.getEndTime(day, 0, "06:30"))
        assertEquals("12:30", PrayerUtils.getEndTime(day, 0, ""))
        assertEquals("05:00", PrayerUtils.getEndTime(day, 4))
        clockAt(23, 0)
        // The span from 20:00 to 05:00 is 540 minutes. 180 of them have passed at 23:00 and 360 at
        // 02:00, so progress keeps growing past midnight.
        assertEquals(180f / 540f, PrayerUtils.getPrayerProgress("20:00", "05:00"), 0.01f)
        clockAt(2, 0)
        assertEquals(360f / 540f, PrayerUtils.getPrayerProgress("20:00", "05:00"), 0.01f)
        assertEquals("7:05 PM", PrayerUtils.formatTime12("19:05"))
        assertEquals("19:05", PrayerUtils.formatTime12("19:05", use24 = true))
    }

    @Test
    fun offlineCalculationFollowsMethodAndSchool() {
        val date = LocalDate.of(2026, 3, 20)
        val karachi = OfflinePrayerCalculator.calculate(24.86, 67.0, date, method = 1, school = 1)
        val shafi = OfflinePrayerCalculator.calculate(24.86, 67.0, date, method = 1, school = 0)
        val isna = OfflinePrayerCalculator.calculate(24.86, 67.0, date, method = 2, school = 1)
        assertTrue("Hanafi Asr is later", karachi.asr > shafi.asr)
        assertTrue("ISNA's 15 degrees put Fajr later than Karachi's 18", isna.fajr > karachi.fajr)
        assertEquals("Calculated offline", karachi.source)
        assertThrows(IllegalStateException::class.java) { OfflinePrayerCalculator.calculate(24.86, 67.0, date, method = 6) }
        assertThrows(IllegalArgumentException::class.java) { OfflinePrayerCalculator.calculate(91.0, 67.0, date) }
        // Near the pole in midsummer the sun never sinks far enough for Isha.
        assertThrows(IllegalArgumentException::class.java) { OfflinePrayerCalculator.calculate(80.0, 15.0, LocalDate.of(2026, 6, 21)) }
    }
}
