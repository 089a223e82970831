/*
 * Creates a state holding an ArrayList of six empty strings, and Compose sees changes only when
 * value is reassigned.
 */
package com.ixvaria.ui.screens

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf

internal class AddMasjidScreenTimesState : () -> MutableState<ArrayList<String>> {
    override operator fun invoke(): MutableState<ArrayList<String>> =
    mutableStateOf(ArrayList(List(6) { "" }))
}
