package com.ixvaria.data.ocr

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.graphics.Matrix
import android.graphics.Paint
import android.net.Uri
import java.io.File
import java.util.UUID
import kotlin.math.hypot
import kotlin.math.max

/** Decoding, perspective correction and saving of timetable photos. */
object PhotoBitmap {
    private const val MAX_SIDE = 2400

    /** Decodes the uri's image, scaled down to at most [MAX_SIDE] pixels a side. */
    fun load(context: Context, uri: Uri): Bitmap {
        val bounds = BitmapFactory.Options().apply { inJustDecodeBounds = true }
        val stream = context.contentResolver.openInputStream(uri) ?: error("Could not open this photo.")
        stream.use { BitmapFactory.decodeStream(it, null, bounds) }
        require(bounds.outWidth > 0 && bounds.outHeight > 0) { "This file is not a readable image." }
        var sample = 1
        while (max(bounds.outWidth, bounds.outHeight) / sample > MAX_SIDE) sample *= 2
        val options = BitmapFactory.Options().apply {
            inSampleSize = sample
            inPreferredConfig = Bitmap.Config.ARGB_8888
        }
        return context.contentResolver.openInputStream(uri)?.use { BitmapFactory.decodeStream(it, null, options) }
            ?: error("This file is not a readable image.")
    }

    /**
     * Maps the quadrilateral [points] (x, y pixel pairs clockwise from top-left) onto an upright
     * rectangle as wide and tall as its longer opposite sides.
     */
    fun rectify(image: Bitmap, points: FloatArray): Bitmap {
        require(points.size == 8) { "Four corners are needed." }
        fun side(a: Int, b: Int) = hypot(points[2 * b] - points[2 * a], points[2 * b + 1] - points[2 * a + 1])
        val width = max(side(0, 1), side(3, 2)).toInt().coerceAtLeast(1)
        val height = max(side(0, 3), side(1, 2)).toInt().coerceAtLeast(1)
        val target = floatArrayOf(0f, 0f, width.toFloat(), 0f, width.toFloat(), height.toFloat(), 0f, height.toFloat())
        val matrix = Matrix()
        require(matrix.setPolyToPoly(points, 0, target, 0, 4)) { "These corners do not form a board." }
        return Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888).also { result ->
            Canvas(result).drawBitmap(image, matrix, Paint(Paint.FILTER_BITMAP_FLAG))
        }
    }

    /** Saves the bitmap as a JPEG in the cache folder and returns its file uri. */
    fun saveTemporary(context: Context, bitmap: Bitmap): Uri {
        val file = File(context.cacheDir, "crop_${UUID.randomUUID()}.jpg")
        file.outputStream().use { check(bitmap.compress(Bitmap.CompressFormat.JPEG, 95, it)) { "Could not save the cropped photo." } }
        return Uri.fromFile(file)
    }
}
