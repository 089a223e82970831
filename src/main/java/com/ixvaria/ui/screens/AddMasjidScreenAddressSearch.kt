/*
 * Looks up an address through the view model and writes the outcome into the caller's Compose
 * states.
 */
package com.ixvaria.ui.screens

import androidx.compose.runtime.MutableState
import java.util.Locale

internal suspend fun searchAddressAndApply(
    viewModel: MosqueViewModel,
    query: String,
    latitude: MutableState<String>,
    longitude: MutableState<String>,
    pinConfirmed: MutableState<Boolean>,
    useGpsResult: MutableState<Boolean>,
    addressSearchError: MutableState<String?>,
    addressSearching: MutableState<Boolean>
) {
    val result = viewModel.searchAddress(query)
    if (result != null) {
        // Locale.US keeps a dot as the decimal separator, and the value is padded to seven
        // decimals, so 3.5 becomes "3.5000000".
        latitude.value = "%.7f".format(Locale.US, result.first)
        longitude.value = "%.7f".format(Locale.US, result.second)
        pinConfirmed.value = false
        useGpsResult.value = false
    } else {
        addressSearchError.value = "Couldn't find that place. Try a different search or tap the map."
    }
    // Reached after either branch, so the searching flag clears even when no place matched.
    addressSearching.value = false
}
