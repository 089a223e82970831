package com.ixvaria.data.ocr

/**
 * Parsed OCR output ready to be applied to the row form.
 *
 * @param jamaatTimes     Prayer key (e.g. "Fajr") → time string
 * @param jumuahTime      Jumu'ah time, or null if not found
 * @param sunrise         Sunrise time, or null if not found
 * @param confidence      Confidence of the recognition
 * @param rawResponse     Raw recognizer output
 * @param errors          Human-readable error strings
 */
data class OcrResult(
    val jamaatTimes: Map<String, String>,
    val jumuahTime: String?,
    val sunrise: String?,
    val confidence: Float,
    val rawResponse: String,
    val errors: List<String>,
    /** Prayer key → vertical band of its row. */
    val rowBounds: Map<String, OcrRowBounds> = emptyMap(),
)
