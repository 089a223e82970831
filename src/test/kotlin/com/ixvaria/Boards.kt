package com.ixvaria

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.RectF
import java.io.File

/** Timetable photos drawn for the tests. */
object Boards {
    // Segments a to g of each digit, as in SevenSegmentDecoder.
    private val segments = listOf("1111110", "0110000", "1101101", "1111001", "0110011", "1011011", "1011111", "1110000", "1111111", "1111011")

    /** A dark board with one row of red seven-segment digits per time, such as "5:30". */
    fun led(times: List<String>, width: Int = 800, rowHeight: Int = 150): Bitmap {
        // Margins wider than the crop dialog's starting inset of 8%.
        val board = Bitmap.createBitmap(width, rowHeight * times.size + 240, Bitmap.Config.ARGB_8888)
        val canvas = Canvas(board).apply { drawColor(Color.rgb(18, 18, 22)) }
        val led = Paint().apply { color = Color.rgb(255, 40, 20) }
        times.forEachIndexed { row, time ->
            var x = 100f
            val top = 140f + row * rowHeight
            time.forEach { char ->
                if (char == ':') {
                    canvas.drawRect(x, top + 25, x + 10, top + 35, led)
                    canvas.drawRect(x, top + 60, x + 10, top + 70, led)
                    x += 30f
                } else {
                    digit(canvas, led, segments[char - '0'], x, top)
                    x += 70f
                }
            }
        }
        return board
    }

    private fun digit(canvas: Canvas, paint: Paint, on: String, left: Float, top: Float) {
        // Separate bars with small gaps between them, as on an LED board.
        val w = 50f; val h = 90f; val t = 9f; val g = 2f; val m = h / 2
        val rects = listOf(
            RectF(left, top, left + w, top + t), RectF(left + w - t, top + t + g, left + w, top + m - t / 2 - g),
            RectF(left + w - t, top + m + t / 2 + g, left + w, top + h - t - g), RectF(left, top + h - t, left + w, top + h),
            RectF(left, top + m + t / 2 + g, left + t, top + h - t - g), RectF(left, top + t + g, left + t, top + m - t / 2 - g),
            RectF(left, top + m - t / 2, left + w, top + m + t / 2),
        )
        rects.forEachIndexed { index, rect -> if (on[index] == '1') canvas.drawRect(rect, paint) }
    }

    fun save(bitmap: Bitmap, file: File): File = file.apply { outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) } }
}
