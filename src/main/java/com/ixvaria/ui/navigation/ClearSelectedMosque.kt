/*
 * Clears the shared selected-mosque state by setting it to null when invoked.
 */
package com.ixvaria.ui.navigation

import androidx.compose.runtime.MutableState

private class ClearSelectedMosque(
    private val selectedMosqueId: MutableState<Long?>,
) : () -> Unit {
    override fun invoke() {
        selectedMosqueId.value = null
    }
}
