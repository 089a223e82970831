package com.ixvaria.ui.screens

import androidx.compose.runtime.MutableState

/** UI callback: stores whether the sheet has six rows. */
internal class SixRowsToggle(private val sixRows: MutableState<Boolean>) : (Boolean) -> Unit {
    override fun invoke(value: Boolean) {
        // Only writes the state, so anything reading it recomposes.
        sixRows.value = value
    }
}
