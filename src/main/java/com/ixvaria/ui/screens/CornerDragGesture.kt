/*
 * Lets the user drag one corner of the crop quadrilateral. A shared integer ref holds the selected
 * corner index. The start callback sets it to the nearest corner, the drag callback rewrites that
 * corner, and end or cancel resets it to -1.
 */
package com.ixvaria.ui.screens

import android.graphics.Bitmap
import androidx.compose.foundation.gestures.detectDragGestures
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.input.pointer.PointerInputScope
import androidx.compose.ui.unit.IntSize
import kotlin.jvm.internal.Ref

/** Picks the corner nearest the press point and lets the user drag it. */
internal suspend fun PointerInputScope.cornerDragGesture(
    busy: MutableState<Boolean>,
    source: Bitmap,
    canvasSize: MutableState<IntSize>,
    currentCorners: State<List<Offset>>,
    corners: MutableState<List<Offset>>,
) {
    // -1 means nothing is selected, so DragCorner ignores drags until a start has picked a corner.
    val selected = Ref.IntRef().apply { element = -1 }
    detectDragGestures(
        onDragStart = CornerSelector(selected, busy, source, canvasSize, currentCorners),
        onDragEnd = ClearOnDragEnd(selected),
        onDragCancel = ClearOnDragCancel(selected),
        onDrag = DragCorner(selected, busy, source, canvasSize, currentCorners, corners),
    )
}
