/*
 * Creates a fresh Compose string state holding an empty string each time it is invoked.
 */
package com.ixvaria.ui.screens

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf

internal class AddMasjidScreenLatitudeState : () -> MutableState<String> {
    override operator fun invoke(): MutableState<String> = mutableStateOf("")
}
