/*
 * Builds a new Compose Boolean state, false at first, on each invocation.
 */
package com.ixvaria.ui.screens

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf

internal class AddMasjidScreenTimesConfirmedState : () -> MutableState<Boolean> {
    override operator fun invoke(): MutableState<Boolean> = mutableStateOf(false)
}
