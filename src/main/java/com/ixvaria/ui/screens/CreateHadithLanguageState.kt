/*
 * Supplies a new Compose integer state starting at 0 each time it is invoked.
 */
package com.ixvaria.ui.screens

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.mutableIntStateOf

internal object CreateHadithLanguageState : () -> MutableIntState {
    override fun invoke(): MutableIntState = mutableIntStateOf(0)
}
