/*
 * Each call builds a new Compose string state that begins as an empty string.
 */
package com.ixvaria.ui.screens

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf

internal class AddMasjidScreenNameState : () -> MutableState<String> {
    override operator fun invoke(): MutableState<String> = mutableStateOf("")
}
