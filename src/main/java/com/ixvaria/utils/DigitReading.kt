/*
 * Holds one recognized time string with its integer confidence score.
 */
package com.ixvaria.utils

internal data class DigitReading(
    val time: String,
    val confidence: Int,
)
