/*
 * Records the given mosque id, then switches to FindJamaat, writing both pieces of shared state in
 * one call.
 */
package com.ixvaria.ui.navigation

import androidx.compose.runtime.MutableState

private class SelectMosqueAndFindJamaat(
    private val selectedMosqueId: MutableState<Long?>,
    private val currentScreen: MutableState<Screen>,
) : (Long) -> Unit {
    override fun invoke(id: Long) {
        selectedMosqueId.value = id
        currentScreen.value = Screen.FindJamaat
    }
}
