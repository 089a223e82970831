/*
 * Creates the initial selected-mosque state holding null, so no mosque starts selected.
 */
package com.ixvaria.ui.navigation

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf

private object InitialMosqueIdState : () -> MutableState<Long?> {
    override fun invoke(): MutableState<Long?> = mutableStateOf(null)
}
