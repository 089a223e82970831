/*
 * Decodes an image from a content Uri on the IO dispatcher, shrinks it, runs ML Kit Latin text
 * recognition and hands the text to PrayerTimeOcrParser. Each parsed time goes through to12Hour,
 * and blank results are dropped. A failure to open, decode or recognize gives an empty map instead
 * of an exception.
 */
package com.ixvaria.utils

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.net.Uri
import com.google.mlkit.vision.common.InputImage
import com.google.mlkit.vision.text.TextRecognition
import com.google.mlkit.vision.text.latin.TextRecognizerOptions
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.coroutines.tasks.await

internal object PrayerTimeExtractor {
    private const val MAX_DIM = 1200

    suspend fun extractFromUri(context: Context, uri: Uri): Map<String, String> = withContext(Dispatchers.IO) {
        val originalBitmap = runCatching {
            context.contentResolver.openInputStream(uri)?.use { input ->
                BitmapFactory.decodeStream(input)
            }
        }.getOrNull() ?: return@withContext emptyMap()

        val bitmap = scaleBitmapIfNeeded(originalBitmap)
        // Recycles the original only when scaling made a new bitmap, because an image already
        // within bounds is returned as the same instance.
        if (originalBitmap != bitmap) {
            originalBitmap.recycle()
        }

        val image = InputImage.fromBitmap(bitmap, 0)
        val recognizer = TextRecognition.getClient(
            TextRecognizerOptions.DEFAULT_OPTIONS
        )
        // The recognizer is closed after use, and a failed task counts as no text.
        val result = recognizer.use { runCatching { recognizer.process(image).await() }.getOrNull() }
        val fullText = result?.text ?: return@withContext emptyMap()

        PrayerTimeOcrParser.parsePrayerTimesFromOcr(fullText)
            .mapValues { (prayer, time) -> PrayerTimeOcrParser.to12Hour(time, prayer) }
            .filterValues { it.isNotBlank() }
    }

    private fun scaleBitmapIfNeeded(bitmap: Bitmap): Bitmap {
        val w = bitmap.width
        val h = bitmap.height
        if (w <= MAX_DIM && h <= MAX_DIM) return bitmap
        // For example, 2400x1600 gives 0.5, so 1200x800. The 0.25 floor can leave very large
        // images above 1200.
        val scale = (MAX_DIM.toFloat() / maxOf(w, h)).coerceIn(0.25f, 1f)
        val nw = (w * scale).toInt()
        val nh = (h * scale).toInt()
        return Bitmap.createScaledBitmap(bitmap, nw, nh, true)
    }
}
