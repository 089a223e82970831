/*
 * Drives the home screen by rebuilding one HomeUiState each time refresh runs. It reads
 * calculation settings from shared preferences, shows a hadith, gets the last known location and
 * loads prayer times for it. Each step writes part of the state through update. Starting a new
 * refresh cancels the previous job, and with it the hadith and place-name children launched inside
 * that job.
 */
package com.ixvaria.ui.screens

import android.content.Context
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.ixvaria.data.repository.HadithRepository
import com.ixvaria.data.repository.LocationRepository
import com.ixvaria.data.repository.PrayerRepository
import com.ixvaria.utils.PrayerUtils
import dagger.hilt.android.lifecycle.HiltViewModel
import dagger.hilt.android.qualifiers.ApplicationContext
import javax.inject.Inject
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

@HiltViewModel
class HomeViewModel @Inject constructor(
    private val prayerRepository: PrayerRepository,
    private val hadithRepository: HadithRepository,
    private val locationRepository: LocationRepository,
    @ApplicationContext private val context: Context
) : ViewModel() {

    private val _uiState = MutableStateFlow(HomeUiState())
    val uiState: StateFlow<HomeUiState> = _uiState.asStateFlow()
    /**
     * Holds the running refresh so the next call can cancel it before starting again.
     */
    private var refreshJob: Job? = null

    fun refresh() {
        refreshJob?.cancel()
        refreshJob = viewModelScope.launch {
            val prefs = context.getSharedPreferences("prayer_settings", Context.MODE_PRIVATE)
            // The method index defaults to 1 and is clamped to 1..5, so a stored 9 becomes 5. The
            // school index is clamped to 0..1, so a stored 2 becomes 1.
            val methodValue = prefs.getInt("method", 1).coerceIn(1, 5)
            val school = prefs.getInt("school", 1).coerceIn(0, 1)
            // Clears the old prayer times so stale values are not shown while loading, and they
            // stay null if loading fails.
            _uiState.update { it.copy(isLoading = true, error = null, prayerTimes = null) }
            _uiState.update {
                it.copy(
                    calculationLabel = "${PrayerUtils.CALCULATION_METHODS[methodValue]} | ${PrayerUtils.MADHABS[school]}",
                    use24HourFormat = prefs.getString("format", "12") == "24"
                )
            }

            // A child coroutine, so the hadith loads alongside the location work. The bundled
            // hadith shows at once and is then replaced by the network result.
            launch {
                val bundledHadith = hadithRepository.getBundledHadith()
                _uiState.update { it.copy(hadith = bundledHadith) }
                val networkHadith = hadithRepository.getTodayHadith()
                _uiState.update { it.copy(hadith = networkHadith) }
            }

            val coords = locationRepository.getLastLocation()
            // return@launch ends only this body. The hadith child keeps running because the parent
            // job waits for its children.
            if (coords == null) {
                _uiState.update {
                    it.copy(
                        isLoading = false,
                        error = "Enable location access and GPS, then refresh.",
                        locationLabel = "Location unavailable"
                    )
                }
                return@launch
            }

            // A placeholder label that the reverse-geocoding child below replaces once the name
            // lookup returns.
            _uiState.update { it.copy(locationLabel = "Current location") }
            launch {
                val locationName = locationRepository.getLocationName(coords.first, coords.second)
                _uiState.update { it.copy(locationLabel = locationName) }
            }

            // The result is a Result, so onSuccess and onFailure pick the branch. isFallback is
            // true for any source other than exactly "AlAdhan".
            prayerRepository.getPrayerTimes(coords.first, coords.second, methodValue, school)
                .onSuccess { times ->
                    _uiState.update {
                        it.copy(
                            isLoading = false,
                            prayerTimes = times,
                            isFallback = times.source != "AlAdhan",
                            error = null
                        )
                    }
                }
                .onFailure {
                    _uiState.update {
                        it.copy(
                            isLoading = false,
                            error = "Prayer times unavailable. Please refresh."
                        )
                    }
                }
        }
    }
}
