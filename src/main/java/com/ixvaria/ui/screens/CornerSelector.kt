/*
 * Chooses which corner a drag controls by measuring, in canvas pixels, from the press point to
 * each corner's on-screen handle.
 */
package com.ixvaria.ui.screens

import android.graphics.Bitmap
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.unit.IntSize
import kotlin.jvm.internal.Ref

/** Gesture callback: selects the corner nearest a drag's press point. */
internal class CornerSelector(
    private val selected: Ref.IntRef,
    private val busy: MutableState<Boolean>,
    private val source: Bitmap,
    private val canvasSize: MutableState<IntSize>,
    private val currentCorners: State<List<Offset>>,
) : (Offset) -> Unit {
    override fun invoke(position: Offset) {
        // While busy, no corner is picked and the index stays as end or cancel left it.
        if (busy.value) return
        val (origin, dimensions) = imageRect(source, canvasSize)
        val corners = currentCorners.value
        // Corners are fractions of the drawn image, so each is scaled and offset before measuring.
        // For example, (0.5, 0.25) on a 200x400 image at (10, 20) sits at (110, 120). An empty
        // list gives -1.
        selected.element = corners.indices.minByOrNull { index ->
            val handle = origin + Offset(
                corners[index].x * dimensions.x,
                corners[index].y * dimensions.y,
            )
            (handle - position).getDistance()
        } ?: -1
    }
}
