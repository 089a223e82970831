/*
 * Creates the initial current-screen state, so navigation built on it starts on Home.
 */
package com.ixvaria.ui.navigation

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf

private object InitialScreenState : () -> MutableState<Screen> {
    override fun invoke(): MutableState<Screen> = mutableStateOf(Screen.Home)
}
