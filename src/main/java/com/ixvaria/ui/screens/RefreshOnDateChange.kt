package com.ixvaria.ui.screens

import java.time.LocalDate

import kotlinx.coroutines.delay

/**
 * Initial load, then every 15 seconds: if the local date changed,
 * refresh again.
 */
suspend fun refreshOnDateChange(viewModel: HomeViewModel) {
    viewModel.refresh()
    var lastDate = LocalDate.now()
    while (true) {
        // The loop never exits by itself; delay is cancellable, so cancelling the caller's
        // coroutine ends it.
        delay(15_000)
        val today = LocalDate.now()
        if (today != lastDate) {
            lastDate = today
            viewModel.refresh()
        }
    }
}
