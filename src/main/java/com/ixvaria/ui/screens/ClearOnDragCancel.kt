package com.ixvaria.ui.screens

import kotlin.jvm.internal.Ref

/** Gesture callback: deselects the corner when a drag is cancelled. */
internal class ClearOnDragCancel(private val selected: Ref.IntRef) : () -> Unit {
    override fun invoke() {
        // Same reset as drag end, so a cancelled drag selects nothing.
        selected.element = -1
    }
}
