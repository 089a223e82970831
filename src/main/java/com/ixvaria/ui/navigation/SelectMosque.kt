/*
 * Stores the given mosque id in the shared selected-mosque state, replacing any earlier selection.
 */
package com.ixvaria.ui.navigation

import androidx.compose.runtime.MutableState

private class SelectMosque(
    private val selectedMosqueId: MutableState<Long?>,
) : (Long) -> Unit {
    override fun invoke(id: Long) {
        selectedMosqueId.value = id
    }
}
