package com.ixvaria.data.ocr

/**
 * States of one OCR run; Idle before any photo and after reset, Processing while the engine works.
 */
sealed class OcrState {
    object Idle : OcrState()
    object Processing : OcrState()

    /** Confidence at or above the acceptance threshold. */
    data class Success(val result: OcrResult) : OcrState()

    /** Low confidence, but some times were read. */
    data class LowConfidence(val result: OcrResult) : OcrState()

    /** OCR failed; may carry the partial result. */
    data class Error(val message: String, val partialResult: OcrResult? = null) : OcrState()
}
