/*
 * Computes one day's prayer times on the device with the Adhan library, returning the same
 * PrayerTimesData shape as the online path so PrayerRepository can use it as its last fallback.
 * Numeric method and school codes are mapped to Adhan parameters, each time is formatted as
 * 24-hour HH:mm, imsak is derived from fajr, and the date is labelled in Gregorian and java.time
 * Hijrah form.
 */
package com.ixvaria.data.repository

import com.batoulapps.adhan.CalculationMethod
import com.batoulapps.adhan.Coordinates
import com.batoulapps.adhan.Madhab
import com.batoulapps.adhan.PrayerTimes
import com.batoulapps.adhan.data.DateComponents
import com.ixvaria.data.model.PrayerTimesData
import java.text.SimpleDateFormat
import java.time.LocalDate
import java.time.chrono.HijrahDate
import java.time.format.DateTimeFormatter
import java.time.temporal.ChronoField
import java.util.Date
import java.util.Locale

object OfflinePrayerCalculator {
    fun calculate(lat: Double, lng: Double, date: LocalDate, method: Int = 1, school: Int = 1): PrayerTimesData {
        // NaN, infinite or out-of-range coordinates throw IllegalArgumentException before any
        // astronomy runs.
        require(lat.isFinite() && lat in -90.0..90.0 && lng.isFinite() && lng in -180.0..180.0)
        // Codes 1 to 5 map to presets and any other code throws rather than silently using another
        // method; school 1 sets the Hanafi madhab and every other value Shafi.
        val params = when (method) {
            1 -> CalculationMethod.KARACHI
            2 -> CalculationMethod.NORTH_AMERICA
            3 -> CalculationMethod.MUSLIM_WORLD_LEAGUE
            4 -> CalculationMethod.UMM_AL_QURA
            5 -> CalculationMethod.EGYPTIAN
            else -> error("Offline calculation is unavailable for method $method")
        }.parameters.apply { madhab = if (school == 1) Madhab.HANAFI else Madhab.SHAFI }
        val times = PrayerTimes(Coordinates(lat, lng), DateComponents(date.year, date.monthValue, date.dayOfMonth), params)
        // SimpleDateFormat uses the device's default time zone, so the HH:mm strings are local
        // wall-clock times.
        val timeFormat = SimpleDateFormat("HH:mm", Locale.US)
        // A null time from Adhan becomes an exception instead of a blank field, so the whole
        // calculation fails as one.
        fun time(value: Date?) = timeFormat.format(requireNotNull(value) { "Prayer time unavailable at this latitude" })
        val hijri = HijrahDate.from(date)
        // MONTH_OF_YEAR is 1-based, hence months[month - 1]; month 9 indexes Ramadan.
        val month = hijri.get(ChronoField.MONTH_OF_YEAR)
        val months = listOf("Muharram", "Safar", "Rabi al-Awwal", "Rabi al-Thani", "Jumada al-Awwal",
            "Jumada al-Thani", "Rajab", "Sha'ban", "Ramadan", "Shawwal", "Dhu al-Qadah", "Dhu al-Hijjah")
        // Imsak is fajr minus 10 × 60,000 ms, so a 05:12 fajr gives 05:02; fajr is formatted
        // first, so a null fajr throws before this subtraction runs.
        return PrayerTimesData(
            fajr = time(times.fajr), sunrise = time(times.sunrise), dhuhr = time(times.dhuhr), asr = time(times.asr), maghrib = time(times.maghrib), isha = time(times.isha), imsak = time(Date(times.fajr.time - 10 * 60_000)),
            gregorianDate = date.format(DateTimeFormatter.ofPattern("d MMMM yyyy", Locale.US)), hijriDate = "${hijri.get(ChronoField.DAY_OF_MONTH)} ${months[month - 1]} ${hijri.get(ChronoField.YEAR)} (calculated)",
            hijriMonth = month, hijriMonthName = months[month - 1], source = "Calculated offline")
    }
}
