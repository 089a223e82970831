/*
 * Moves the selected corner to follow the pointer. It turns the canvas position back into
 * fractions of the drawn image and publishes a new list, so readers of the corners state see the
 * change.
 */
package com.ixvaria.ui.screens

import android.graphics.Bitmap
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.input.pointer.PointerInputChange
import androidx.compose.ui.unit.IntSize
import kotlin.jvm.internal.Ref

/** Gesture callback: moves the selected corner to the pointer's position. */
internal class DragCorner(
    private val selected: Ref.IntRef,
    private val busy: MutableState<Boolean>,
    private val source: Bitmap,
    private val canvasSize: MutableState<IntSize>,
    private val currentCorners: State<List<Offset>>,
    private val corners: MutableState<List<Offset>>,
) : (PointerInputChange, Offset) -> Unit {
    override fun invoke(change: PointerInputChange, dragOffset: Offset) {
        // Nothing happens when no corner is selected or while busy; the change is then left
        // unconsumed.
        if (selected.element < 0 || busy.value) return
        change.consume()
        val (origin, dimensions) = imageRect(source, canvasSize)
        val point = change.position - origin
        val updated = currentCorners.value.toMutableList()
        // Dividing by the image size undoes the scaling, and clamping keeps the corner on the
        // image. For example, a pointer 250 px into a 200 px wide image gives x = 1.
        updated[selected.element] = Offset(
            (point.x / dimensions.x).coerceIn(0f, 1f),
            (point.y / dimensions.y).coerceIn(0f, 1f),
        )
        corners.value = updated
    }
}
