/*
 * Draws the crop editor in three layers: the photo placed at the image rectangle, the
 * quadrilateral joining the corners in list order, then a round handle on each corner. Each draw
 * also records the canvas size that the gesture callbacks read to map pointer positions.
 */
package com.ixvaria.ui.screens

import android.graphics.Bitmap
import androidx.compose.runtime.MutableState
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.IntSize
import androidx.compose.ui.unit.dp

/** Canvas drawing callback: the photo, the quadrilateral outline, and handles. */
internal class DrawCropOverlay(
    private val image: ImageBitmap,
    private val canvasSize: MutableState<IntSize>,
    private val source: Bitmap,
    private val corners: MutableState<List<Offset>>,
) : (DrawScope) -> Unit {
    override fun invoke(canvas: DrawScope) {
        // This is stored before imageRect is called, so the rectangle is computed from this
        // frame's canvas size.
        canvasSize.value = IntSize(canvas.size.width.toInt(), canvas.size.height.toInt())
        val (origin, dimensions) = imageRect(source, canvasSize)
        canvas.drawImage(
            image = image,
            dstOffset = IntOffset(origin.x.toInt(), origin.y.toInt()),
            dstSize = IntSize(dimensions.x.toInt(), dimensions.y.toInt()),
        )

        // Fractions map to canvas pixels by scaling by the image size and adding its origin, the
        // same mapping CornerSelector uses for hit testing.
        val handles = corners.value.map { corner ->
            origin + Offset(corner.x * dimensions.x, corner.y * dimensions.y)
        }
        // The path follows list order, so reordering corners changes the outline's shape.
        val outline = Path().apply {
            moveTo(handles[0].x, handles[0].y)
            handles.drop(1).forEach { lineTo(it.x, it.y) }
            // close() adds the edge from the last corner back to the first.
            close()
        }
        canvas.drawPath(outline, color = Color(0xFF33EE99), style = Stroke(width = with(canvas) { 3.dp.toPx() }))
        handles.forEach { handle ->
            canvas.drawCircle(color = Color(0xFF33EE99), radius = with(canvas) { 11.dp.toPx() }, center = handle)
        }
    }
}
