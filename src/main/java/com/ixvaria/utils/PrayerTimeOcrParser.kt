/*
 * Turns OCR text from a prayer timetable into a map from prayer name to a 24-hour "H:MM" time, and
 * formats such times for display with AM or PM. Each entry point first runs normalize, which
 * applies NFKC, converts Arabic-Indic digits to ASCII, strips diacritics, tatweel and direction
 * marks, and collapses spaces and tabs. parsePrayerTimesFromOcr then reads the text line by line.
 * A line counts only when it names exactly one prayer and holds exactly one distinct time.
 * to12Hour guesses the period from the prayer name when the text gives none.
 */
package com.ixvaria.utils

import java.text.Normalizer
import java.util.Locale
import kotlin.text.RegexOption

object PrayerTimeOcrParser {
    val prayerNames = listOf("Fajr", "Dhuhr", "Asr", "Maghrib", "Isha", "Jummah")

    private val labels = linkedMapOf(
        "Fajr" to listOf("الفجر", "فجر", "fajr"),
        "Dhuhr" to listOf("الظهر", "ظهر", "ظہر", "dhuhr", "zuhr", "zohar"),
        "Asr" to listOf("العصر", "عصر", "asr"),
        "Maghrib" to listOf("المغرب", "مغرب", "maghrib"),
        "Isha" to listOf("العشاء", "عشاء", "عشا", "isha"),
        "Jummah" to listOf("الجمعة", "الجمعه", "جمعة", "جمعه", "جمعہ", "jumuah", "jummah", "jumua"),
    )

    /**
     * Matches a 1–2 digit hour, an optional space, colon, dot or Arabic decimal separator, then
     * two minute digits, with no digit touching either end, so "0530" gives 5 and 30, while
     * "12345" never matches.
     */
    private val timePattern = Regex("""(?<![0-9])([0-9]{1,2})[ :.\u066b]?([0-9]{2})(?![0-9])""")
    private val displayPattern = Regex("""([0-9]{1,2}):([0-9]{2})\s*(AM|PM)?""", RegexOption.IGNORE_CASE)

    fun normalize(text: String): String {
        return Normalizer.normalize(text, Normalizer.Form.NFKC)
            // Arabic-Indic and Extended Arabic-Indic digits become ASCII digits
            .map { char ->
                when (char) {
                    in '٠'..'٩' -> '0' + (char - '٠')
                    in '۰'..'۹' -> '0' + (char - '۰')
                    else -> char
                }
            }
            .joinToString("")
            .replace(Regex("""[\u064B-\u065F\u0670\u0640\u200E\u200F]"""), "")
            .replace(Regex("""[\t\u000B\f ]+"""), " ")
    }

    fun prayerForLabel(text: String): String? {
        val normalized = normalize(text).lowercase()
        // Returns null when no prayer's labels appear or when labels of more than one prayer
        // appear, e.g. "Dhuhr / Asr".
        return labels.filterValues { variants -> variants.any { normalized.contains(it) } }.keys.singleOrNull()
    }

    fun extractTime(text: String): String? {
        val matches = timePattern.findAll(normalize(text))
            .mapNotNull { match ->
                val hour = match.groupValues[1].toIntOrNull() ?: return@mapNotNull null
                val minute = match.groupValues[2].toIntOrNull() ?: return@mapNotNull null
                // Out-of-range pairs such as "25:10" are dropped, and distinct makes a time
                // repeated on the line count once.
                if (hour in 0..23 && minute in 0..59) "%d:%02d".format(Locale.US, hour, minute) else null
            }
            .distinct()
            .toList()
        return matches.singleOrNull()
    }

    fun parsePrayerTimesFromOcr(ocrText: String): Map<String, String> {
        val candidates = mutableMapOf<String, MutableSet<String>>()
        normalize(ocrText).lines().forEach { line ->
            val prayer = prayerForLabel(line) ?: return@forEach
            val time = extractTime(line) ?: return@forEach
            candidates.getOrPut(prayer) { mutableSetOf() }.add(time)
        }
        // A prayer seen on several lines with different times is left out rather than guessed.
        return candidates.mapNotNull { (prayer, times) -> times.singleOrNull()?.let { prayer to it } }.toMap()
    }

    fun to12Hour(time: String, prayerName: String): String {
        val normalized = normalize(time).trim()
        val match = displayPattern.matchEntire(normalized) ?: return ""
        val hour = match.groupValues[1].toInt()
        val minute = match.groupValues[2].toInt()
        if (hour !in 0..23 || minute !in 0..59) return ""
        val explicitPeriod = match.groupValues[3].uppercase(Locale.US)
        // An explicit AM or PM needs an hour from 1 to 12, so "13:00 PM" returns "".
        if (explicitPeriod.isNotEmpty() && hour !in 1..12) return ""
        // Without an explicit period, morning hours count as AM only for Fajr
        val period = when {
            explicitPeriod.isNotEmpty() -> explicitPeriod
            hour == 0 -> "AM"
            // "5:30" becomes "5:30 AM" for Fajr but "5:30 PM" for Maghrib, while "0:15" gives
            // "12:15 AM" for any prayer.
            hour < 12 && prayerName == "Fajr" -> "AM"
            hour < 12 -> "PM"
            else -> "PM"
        }
        val displayHour = when (hour % 12) {
            0 -> 12
            else -> hour % 12
        }
        return "%d:%02d %s".format(Locale.US, displayHour, minute, period)
    }

    fun to12Hour(time: String): String {
        val hour = time.substringBefore(":").toIntOrNull() ?: return ""
        // Hours before 12 are handled as Fajr (AM) and the rest as Dhuhr (PM), and a non-numeric
        // hour gives "".
        return to12Hour(time, if (hour < 12) "Fajr" else "Dhuhr")
    }

    fun isValidTime(time: String, prayerName: String): Boolean {
        return to12Hour(time, prayerName).isNotEmpty()
    }
}
