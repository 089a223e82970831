/*
 * Time helpers for a day's prayer times held as 24-hour "H:MM" strings, compared as minutes since
 * midnight against the device clock from Calendar. The index functions scan the list in order, so
 * their results fit a list sorted by time. getCountdownToNext builds on getNextPrayerIndex and
 * wraps past the last time into the next day.
 */
package com.ixvaria.utils

import java.util.Calendar

object PrayerUtils {
    val PRAYER_NAMES = listOf("Fajr", "Dhuhr", "Asr", "Maghrib", "Isha", "Jummah")
    val DAILY_PRAYER_NAMES = listOf("Fajr", "Dhuhr", "Asr", "Maghrib", "Isha")
    val CALCULATION_METHODS = mapOf(1 to "Univ. of Islamic Sciences, Karachi", 2 to "Islamic Society of North America", 3 to "Muslim World League", 4 to "Umm Al-Qura, Makkah", 5 to "Egyptian General Authority of Survey")
    val MADHABS = mapOf(0 to "Shafi", 1 to "Hanafi")

    /**
     * Blank input, a missing colon or non-numeric parts fall back to 0, so bad input reads as
     * midnight rather than failing.
     */
    fun timeToMinutes(time: String): Int {
        if (time.isBlank()) return 0
        val parts = time.split(":")
        if (parts.size < 2) return 0
        val h = parts[0].trim().toIntOrNull() ?: 0
        val m = parts[1].trim().toIntOrNull() ?: 0
        return h * 60 + m
    }

    fun formatTime12(time24: String, use24: Boolean = false): String {
        if (time24.isBlank()) return "--:--"
        if (use24) return time24
        val parts = time24.split(":")
        if (parts.size < 2) return time24
        // Unparsable input comes back unchanged, while "0:05" gives "12:05 AM" and "13:30" gives
        // "1:30 PM".
        val h = parts[0].trim().toIntOrNull() ?: return time24
        val m = parts[1].trim().toIntOrNull() ?: return time24
        val ampm = if (h >= 12) "PM" else "AM"
        val hr = if (h % 12 == 0) 12 else h % 12
        return "$hr:${String.format("%02d", m)} $ampm"
    }

    fun getCurrentPrayerIndex(times: List<String>): Int {
        val now = Calendar.getInstance()
        val nowMin = now.get(Calendar.HOUR_OF_DAY) * 60 + now.get(Calendar.MINUTE)
        // Returns the last index whose time has passed, or -1 before the first time of the day.
        for (i in times.indices.reversed()) {
            if (nowMin >= timeToMinutes(times[i])) return i
        }
        return -1
    }

    fun getNextPrayerIndex(times: List<String>): Int {
        val now = Calendar.getInstance()
        val nowMin = now.get(Calendar.HOUR_OF_DAY) * 60 + now.get(Calendar.MINUTE)
        // Returns 0 once every time has passed, which means the first prayer of tomorrow.
        for (i in times.indices) {
            if (nowMin < timeToMinutes(times[i])) return i
        }
        return 0
    }

    fun getCountdownToNext(times: List<String>): Triple<String, String, Boolean> {
        val now = Calendar.getInstance()
        val nowMin = now.get(Calendar.HOUR_OF_DAY) * 60 + now.get(Calendar.MINUTE)
        val nowSec = now.get(Calendar.SECOND)
        val nextIdx = getNextPrayerIndex(times)
        val targetMin = timeToMinutes(times[nextIdx])
        // With Fajr at 5:00, Isha at 20:00 and the clock at 22:10:30, (300+1440−1330)·60−30 =
        // 24570 s, which formats as "6:49:30".
        val isTomorrow = nextIdx == 0 && nowMin >= timeToMinutes(times.last())
        val diffSec = ((if (isTomorrow) targetMin + 1440 else targetMin) - nowMin) * 60 - nowSec
        val finalSec = if (diffSec < 0) diffSec + 86400 else diffSec
        val h = finalSec / 3600
        val m = (finalSec % 3600) / 60
        val s = finalSec % 60
        val countdown = "$h:${String.format("%02d", m)}:${String.format("%02d", s)}"
        // The name comes from PRAYER_NAMES by position, so times must follow that order and must
        // not be empty.
        return Triple(PRAYER_NAMES[nextIdx], countdown, isTomorrow)
    }

    fun getEndTime(times: List<String>, index: Int, sunrise: String? = null): String = when (index) {
        0 -> sunrise?.takeIf { it.isNotBlank() } ?: times.getOrNull(1).orEmpty()
        1, 2, 3 -> times.getOrNull(index + 1).orEmpty()
        4 -> times.getOrNull(0).orEmpty()
        else -> if (index < times.size - 1) times[index + 1] else times.getOrNull(0).orEmpty()
    }

    fun getPrayerProgress(startTime: String, endTime: String): Float {
        val now = Calendar.getInstance()
        val nowMin = now.get(Calendar.HOUR_OF_DAY) * 60 + now.get(Calendar.MINUTE)
        val s = timeToMinutes(startTime)
        val e = timeToMinutes(endTime)
        // A window that crosses midnight, from 20:00 to 5:00, spans 1440−1200+300 = 540 minutes,
        // and equal start and end count as a full day.
        val total = if (e > s) e - s else 1440 - s + e
        val elapsed = if (nowMin >= s) nowMin - s else 1440 - s + nowMin
        return (elapsed.toFloat() / total).coerceIn(0f, 1f)
    }
}
