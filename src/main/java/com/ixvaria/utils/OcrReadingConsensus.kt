/*
 * Chooses one time string from repeated readings and segment strings, returning null when the
 * evidence disagrees.
 */
package com.ixvaria.utils

/**
 * Resolves the final OCR reading from model candidates and segment tie-breaker output.
 */
internal object OcrReadingConsensus {
    fun resolve(readings: List<DigitReading>, segments: List<String>): String? {
        val counts = readings.groupingBy { it.time }.eachCount().entries.sortedByDescending { it.value }
        val best = counts.firstOrNull()
        val second = counts.getOrNull(1)
        // Needs at least two votes and a strict lead, so counts of 2 and 2 give no winner.
        val modelWinner = best
            ?.takeIf { it.value >= 2 && (second == null || it.value > second.value) }
            ?.key

        // Segments agree only when there are two or more and all are equal.
        val segmentConsensus = segments.distinct().singleOrNull()
            ?.takeIf { segments.size >= 2 }

        if (modelWinner != null) {
            return when {
                segmentConsensus == null || segmentConsensus == modelWinner -> modelWinner
                // Three or more identical readings override conflicting segments.
                counts.size == 1 && best!!.value >= 3 -> modelWinner
                else -> null
            }
        }

        // Here a single distinct reading has only one vote, so it needs a confidence of 60 or more
        // and a match among the segments.
        if (counts.size == 1 && readings.any { it.confidence >= 60 } && best != null && best.key in segments) {
            return best.key
        }

        // Empty readings pass this check trivially.
        return segmentConsensus?.takeIf { consensus ->
            readings.all { it.time == consensus }
        }
    }
}
