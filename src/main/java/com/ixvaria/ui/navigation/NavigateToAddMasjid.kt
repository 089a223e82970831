/*
 * Sets the shared current-screen state to AddMasjid, so observers of that state show it.
 */
package com.ixvaria.ui.navigation

import androidx.compose.runtime.MutableState

private class NavigateToAddMasjid(
    private val currentScreen: MutableState<Screen>,
) : () -> Unit {
    override fun invoke() {
        currentScreen.value = Screen.AddMasjid
    }
}
