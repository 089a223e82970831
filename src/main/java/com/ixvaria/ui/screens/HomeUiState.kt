/*
 * Holds one immutable snapshot of the home screen's data; the defaults describe the loading state
 * before prayer times or a hadith arrive.
 */
package com.ixvaria.ui.screens

import com.ixvaria.data.model.Hadith
import com.ixvaria.data.model.PrayerTimesData

data class HomeUiState(
    val prayerTimes: PrayerTimesData? = null,
    val hadith: Hadith? = null,
    val locationLabel: String = "Getting location...",
    val isLoading: Boolean = true,
    val isFallback: Boolean = false,
    val error: String? = null,
    val calculationLabel: String = "",
    val use24HourFormat: Boolean = false
)
