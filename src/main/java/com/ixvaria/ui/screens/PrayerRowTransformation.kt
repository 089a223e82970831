/*
 * Crops a bitmap to the full-width strip between two fractional row bounds.
 */
package com.ixvaria.ui.screens

import android.graphics.Bitmap

import coil.size.Size
import coil.transform.Transformation

import com.ixvaria.data.ocr.OcrRowBounds

internal data class PrayerRowTransformation(
    val bounds: OcrRowBounds
) : Transformation {

    /**
     * Only top and bottom form the cache key.
     */
    override val cacheKey: String =
        "prayer-row:${bounds.top}:${bounds.bottom}"

    override suspend fun transform(
        input: Bitmap,
        size: Size
    ): Bitmap {
        val top = (bounds.top * input.height)
            .toInt()
            .coerceIn(0, input.height - 1)
        // For example, bounds 0.25 to 0.5 on a 400 px image crop rows 100 to 200, and bottom is
        // kept above top, so at least one row remains.
        val bottom = (bounds.bottom * input.height)
            .toInt()
            .coerceIn(top + 1, input.height)

        return Bitmap.createBitmap(
            input, 0, top, input.width, bottom - top
        )
    }
}
