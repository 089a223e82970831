package com.ixvaria.ui.screens

import kotlin.jvm.internal.Ref

/** Gesture callback: deselects the corner when a drag ends. */
internal class ClearOnDragEnd(private val selected: Ref.IntRef) : () -> Unit {
    override fun invoke() {
        // -1 makes DragCorner ignore moves until the next drag start.
        selected.element = -1
    }
}
