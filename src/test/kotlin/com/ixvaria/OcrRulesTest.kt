/*
 * Plain JUnit checks of the OCR helpers, with no Android runner. SevenSegmentDecoder reads
 * synthetic boolean masks, OcrReadingConsensus weighs recognised-text votes against segment
 * readings, and PrayerTimeOcrParser maps labels, pulls times and converts them to 12-hour form.
 */
package com.ixvaria

import com.ixvaria.utils.DigitReading
import com.ixvaria.utils.OcrReadingConsensus
import com.ixvaria.utils.PrayerTimeOcrParser
import com.ixvaria.utils.SevenSegmentDecoder
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test

class OcrRulesTest {
    /**
     * Segments a to g per digit, in the same order as Boards and SevenSegmentDecoder.
     */
    private val patterns = listOf("1111110", "0110000", "1101101", "1111001", "0110011", "1011011", "1011111", "1110000", "1111111", "1111011")

    /** Lit segments of each character (digits, or ' ' for a gap) side by side, 20 x 36 pixels a digit. */
    private fun mask(text: String): Triple<BooleanArray, Int, Int> {
        val width = text.length * 26
        val mask = BooleanArray(width * 36)
        fun fill(x0: Int, y0: Int, x1: Int, y1: Int) { for (y in y0 until y1) for (x in x0 until x1) mask[y * width + x] = true }
        text.forEachIndexed { i, c ->
            if (c == ' ') return@forEachIndexed
            val x = i * 26
            // A one is a single 4-pixel bar at the right edge, full height, rather than segments b
            // and c.
            if (c == '1') { fill(x + 16, 0, x + 20, 36); return@forEachIndexed }
            val on = patterns[c - '0']
            // Rectangles as x0, y0, x1, y1 for segments a to g. The vertical bars split at row 18
            // and g spans rows 16 to 20.
            listOf(intArrayOf(0, 0, 20, 4), intArrayOf(16, 0, 20, 18), intArrayOf(16, 18, 20, 36), intArrayOf(0, 32, 20, 36),
                intArrayOf(0, 18, 4, 36), intArrayOf(0, 0, 4, 18), intArrayOf(0, 16, 20, 20))
                .forEachIndexed { s, r -> if (on[s] == '1') fill(x + r[0], r[1], x + r[2], r[3]) }
        }
        return Triple(mask, width, 36)
    }

    @Test
    fun sevenSegmentDigitsAndTimes() {
        ('0'..'9').forEach { digit ->
            val (mask, width, height) = mask(digit.toString())
            val narrow = if (digit == '1') 26 else width
            assertEquals(digit - '0', SevenSegmentDecoder.digit(mask, narrow, height))
        }
        // Four digits split as hour 12 and minute 45, while three digits give a one-digit hour,
        // 5:30.
        mask("1245").let { (m, w, h) -> assertEquals("12:45", SevenSegmentDecoder.time(m, w, h)) }
        mask("530").let { (m, w, h) -> assertEquals("5:30", SevenSegmentDecoder.time(m, w, h)) }
        // A one drawn as a single lit column.
        mask("1245").let { (m, w, h) -> for (y in 0 until h) for (x in 16..18) m[y * w + x] = false; assertEquals("12:45", SevenSegmentDecoder.time(m, w, h)) }
        // Two digits cannot form a time, and 975 would be minute 75, past 59, so both give null.
        mask("96").let { (m, w, h) -> assertNull("two digits are no time", SevenSegmentDecoder.time(m, w, h)) }
        mask("975").let { (m, w, h) -> assertNull("minute 75", SevenSegmentDecoder.time(m, w, h)) }
    }

    /**
     * Every vote defaults to confidence 40.
     */
    private fun votes(vararg times: String, confidence: Int = 40) = times.map { DigitReading(it, confidence) }

    @Test
    fun consensusNeedsAgreeingVotes() {
        // Two of three votes agree and both segment reads match them, so 5:30 wins over the lone
        // 5:40.
        assertEquals("5:30", OcrReadingConsensus.resolve(votes("5:30", "5:30", "5:40"), listOf("5:30", "5:30")))
        assertNull("a tie has no winner", OcrReadingConsensus.resolve(votes("5:30", "5:40"), emptyList()))
        assertNull("two votes against the segments", OcrReadingConsensus.resolve(votes("5:40", "5:40"), listOf("5:30", "5:30")))
        assertEquals("three unanimous votes beat the segments", "5:40", OcrReadingConsensus.resolve(votes("5:40", "5:40", "5:40"), listOf("5:30", "5:30")))
        // A single vote passes at confidence 60 when the segments disagree among themselves, but
        // at the default 40 it does not.
        assertEquals("one confident vote the segments saw", "5:30", OcrReadingConsensus.resolve(votes("5:30", confidence = 60), listOf("5:30", "5:40")))
        assertNull("a weak single vote", OcrReadingConsensus.resolve(votes("5:30"), listOf("5:30", "5:40")))
        // Without votes, two agreeing segment reads are enough, while a single read is not.
        assertEquals("segments alone", "5:30", OcrReadingConsensus.resolve(emptyList(), listOf("5:30", "5:30")))
        assertNull("segments against a vote", OcrReadingConsensus.resolve(votes("5:40"), listOf("5:30", "5:30")))
        assertNull("one segment read", OcrReadingConsensus.resolve(emptyList(), listOf("5:30")))
    }

    @Test
    fun parserLabelsTimesAndTwelveHourRules() {
        // Labels in Arabic script and spellings such as ZUHR map to the same prayer names.
        assertEquals("Fajr", PrayerTimeOcrParser.prayerForLabel("صلاة الفجر"))
        assertEquals("Dhuhr", PrayerTimeOcrParser.prayerForLabel("ZUHR"))
        assertNull("two prayers on one line", PrayerTimeOcrParser.prayerForLabel("Asr Maghrib"))
        // Eastern Arabic digits are normalised, and a bare "0530" reads as 5:30 with the leading
        // zero dropped.
        assertEquals("5:30", PrayerTimeOcrParser.extractTime("٥:٣٠"))
        assertEquals("5:30", PrayerTimeOcrParser.extractTime("Fajr 0530"))
        assertNull("two times", PrayerTimeOcrParser.extractTime("5:30 6:15"))
        assertNull("inside a longer number", PrayerTimeOcrParser.extractTime("123456"))
        // Asr appears twice with different times and is dropped, while "20.00" with a dot becomes
        // 20:00 and stays in 24-hour form.
        assertEquals(mapOf("Fajr" to "5:30", "Isha" to "20:00"),
            PrayerTimeOcrParser.parsePrayerTimesFromOcr("Fajr 5:30\nAsr 4:45\nAsr 4:50\nIsha 20.00"))
        // An hour from 1 to 11 with no suffix takes AM for Fajr and PM for Isha. 0:15 becomes
        // 12:15 AM, 12:30 stays PM, and 13:05 becomes 1:05 PM whatever the prayer.
        assertEquals("5:30 AM", PrayerTimeOcrParser.to12Hour("5:30", "Fajr"))
        assertEquals("5:30 PM", PrayerTimeOcrParser.to12Hour("5:30", "Isha"))
        assertEquals("12:15 AM", PrayerTimeOcrParser.to12Hour("0:15", "Dhuhr"))
        assertEquals("12:30 PM", PrayerTimeOcrParser.to12Hour("12:30", "Dhuhr"))
        assertEquals("1:05 PM", PrayerTimeOcrParser.to12Hour("13:05", "Fajr"))
        // A suffix on a 24-hour hour and hour 24 both give an empty string, while an explicit "am"
        // wins over Isha's PM.
        assertEquals("", PrayerTimeOcrParser.to12Hour("13:00 PM", "Asr"))
        assertEquals("", PrayerTimeOcrParser.to12Hour("24:00", "Isha"))
        assertEquals("7:00 AM", PrayerTimeOcrParser.to12Hour("7:00 am", "Isha"))
    }
}
