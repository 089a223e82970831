package com.ixvaria.data.ocr

/** Vertical band (top, bottom) for a recognised timetable row. */
data class OcrRowBounds(val top: Float, val bottom: Float)
