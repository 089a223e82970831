package com.ixvaria.ui.screens

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf

/**
 * Returns a fresh Boolean Compose state, starting as false, each time it is invoked.
 */
internal class AddMasjidScreenUseGpsResultState : () -> MutableState<Boolean> {
    override operator fun invoke(): MutableState<Boolean> = mutableStateOf(false)
}
