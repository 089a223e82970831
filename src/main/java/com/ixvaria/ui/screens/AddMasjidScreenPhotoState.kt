/*
 * Creates an independent nullable string Compose state, null at first, on every call.
 */
package com.ixvaria.ui.screens

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf

internal class AddMasjidScreenPhotoState : () -> MutableState<String?> {
    override operator fun invoke(): MutableState<String?> = mutableStateOf<String?>(null)
}
