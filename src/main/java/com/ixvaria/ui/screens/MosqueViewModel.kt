/*
 * Backs the mosque screens. The location fix feeds a combined flow that sorts mosques by distance.
 * refreshLocation refines that fix from a stream of location updates, and describePin
 * reverse-geocodes a chosen pin. The toggle, confirm and add actions write through the
 * repositories, and addMosque reports its progress in saveState.
 */
package com.ixvaria.ui.screens

import android.content.Context
import android.location.Location
import android.net.Uri
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.ixvaria.data.model.Mosque
import com.ixvaria.data.repository.LocationFix
import com.ixvaria.data.repository.LocationRepository
import com.ixvaria.data.repository.MosqueRepository
import com.ixvaria.data.repository.ProfileRepository
import com.ixvaria.utils.PrayerTimeOcrParser
import dagger.hilt.android.lifecycle.HiltViewModel
import dagger.hilt.android.qualifiers.ApplicationContext
import java.io.File
import java.io.FileOutputStream
import java.time.LocalDate
import java.util.Locale
import java.util.UUID
import javax.inject.Inject
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeoutOrNull
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.onEach
import kotlinx.coroutines.flow.stateIn

/**
 * Accuracy in metres at or below which refreshLocation stops listening for better fixes.
 */
internal const val PINPOINT_ACCURACY_METERS = 10.0f

@HiltViewModel
class MosqueViewModel @Inject constructor(
    private val repository: MosqueRepository,
    private val profileRepository: ProfileRepository,
    private val locationRepository: LocationRepository,
    @ApplicationContext private val context: Context
) : ViewModel() {

    /**
     * Written by refreshLocation. While it is null, mosques keep repository order and have blank
     * distances.
     */
    val location = MutableStateFlow<LocationFix?>(null)
    val locating = MutableStateFlow(false)
    val locationError = MutableStateFlow<String?>(null)
    val saveState = MutableStateFlow(MosqueSaveState())
    /**
     * addressJob lets describePin cancel an older lookup so its result cannot overwrite a newer
     * pin's address.
     */
    val pinAddress = MutableStateFlow<String?>(null); private var addressJob: Job? = null

    /**
     * With a fix, mosques are sorted by ascending distance. For example, 850 m shows as "850 m"
     * and 1234 m as "1.2 km". Locale.US keeps the decimal point fixed.
     */
    val mosques: StateFlow<List<Mosque>> = combine(
        repository.getAllMosques(),
        location
    ) { list, userLoc ->
        if (userLoc == null) list.map { it.copy(distance = "") }
        else list.map { mosque ->
            val results = FloatArray(1)
            // distanceBetween writes the distance in metres into results[0].
            Location.distanceBetween(userLoc.latitude, userLoc.longitude, mosque.latitude, mosque.longitude, results)
            Pair(mosque, results[0])
        }
        .sortedBy { it.second }
        .map { (mosque, dist) ->
            mosque.copy(distance = if (dist < 1000f) String.format(Locale.US, "%.0f m", dist) else String.format(Locale.US, "%.1f km", dist / 1000))
        }
    }.stateIn(viewModelScope, SharingStarted.WhileSubscribed(5_000), emptyList())

    val savedMosques = repository.getSavedMosques().stateIn(viewModelScope, SharingStarted.WhileSubscribed(5_000), emptyList())

    fun refreshLocation() {
        // Ignores calls while a refresh is running, so two collectors never compete for best.
        if (locating.value) return
        viewModelScope.launch {
            locating.value = true
            locationError.value = null
            var best: LocationFix? = null
            try {
                // Listens for up to 12 s and publishes each fix more accurate than the best so
                // far. It stops at the first fix within 10 m. On timeout it returns null and keeps
                // the last best fix.
                withTimeoutOrNull(12_000L) {
                    locationRepository.observeAccurateLocation().onEach { fix ->
                        val current = best
                        if (current == null || fix.accuracy < current.accuracy) {
                            best = fix
                            this@MosqueViewModel.location.value = fix
                        }
                    }.first { it.accuracy <= PINPOINT_ACCURACY_METERS }
                }
            } catch (ce: kotlinx.coroutines.CancellationException) {
                // Rethrows cancellation so clearing the ViewModel still stops the coroutine.
                throw ce
            } catch (_: Exception) {
                // Fall through to the last good fix; the error message explains
                // why a precise pin is unavailable.
            } finally {
                // Reports an error only when no fix arrived at all. A coarse fix left after the
                // timeout still counts.
                if (best == null) locationError.value = "GPS unavailable. Enable location or choose the mosque pin."
                locating.value = false
            }
        }
    }

    suspend fun searchAddress(query: String): Pair<Double, Double>? =
        locationRepository.searchAddress(query)
    /**
     * Sets the address to null first so the old pin's address is not shown during the lookup.
     */
    fun describePin(lat: Double, lng: Double) { addressJob?.cancel(); addressJob = viewModelScope.launch { pinAddress.value = null; pinAddress.value = locationRepository.getLocationName(lat, lng) } }

    fun toggleSaved(id: Long) {
        viewModelScope.launch {
            // Reads the current row and writes the inverted flag. An unknown id does nothing.
            repository.getMosqueById(id)?.let { repository.toggleSaved(id, !it.isSaved) }
        }
    }

    fun confirmMosque(id: Long) {
        viewModelScope.launch {
            val m = repository.getMosqueById(id) ?: return@launch
            // Stamps lastUpdated with today's ISO date (yyyy-MM-dd) before the confirmation count
            // is raised.
            repository.updateMosque(m.copy(lastUpdated = LocalDate.now().toString()))
            // The count is raised in SQL after the update, so the copy written above cannot undo it.
            repository.confirmMosque(id)
            profileRepository.incrementTimingsVerified()
        }
    }

    /**
     * Returns to the idle state, for example after the UI has handled a saved id or an error.
     */
    fun resetSaveState() { saveState.value = MosqueSaveState() }

    fun addMosque(mosque: Mosque) {
        // Ignores repeat submissions while a save is in flight.
        if (saveState.value.saving) return
        viewModelScope.launch {
            saveState.value = MosqueSaveState(saving = true)
            var savedId: Long? = null
            var photoFile: File? = null
            try {
                // Each failed require throws an IllegalArgumentException with a message for the
                // user. The catch below shows that message.
                require(mosque.name.isNotBlank()) { "Enter a mosque name." }
                require(mosque.latitude.isFinite() && mosque.latitude in -90.0..90.0 && mosque.longitude.isFinite() && mosque.longitude in -180.0..180.0) {
                    "Choose a valid mosque location."
                }
                // The first five prayer names must all have valid jamaat times. Jummah may be left
                // blank.
                PrayerTimeOcrParser.prayerNames.take(5).forEach { name ->
                    require(PrayerTimeOcrParser.isValidTime(mosque.getJamaatByName(name), name)) { "Check the $name time." }
                }
                require(mosque.jumuahTime.isBlank() || PrayerTimeOcrParser.isValidTime(mosque.jumuahTime, "Jummah")) { "Check the Jummah time." }
                val imageUri = mosque.photoUri
                // Copy the picked photo into app storage so it outlives the content URI grant
                val detachedImage = if (imageUri == null) null else withContext(Dispatchers.IO) {
                    val directory = File(context.filesDir, "timetables").apply { mkdirs() }
                    // A random UUID gives each copied photo its own file name.
                    val target = File(directory, "timetable_${UUID.randomUUID()}.jpg")
                    // Recorded before copying, so a partly written file is deleted if the save
                    // fails.
                    photoFile = target
                    // openInputStream can return null for a URI it cannot open, so the require
                    // turns that into the user-facing error.
                    context.contentResolver.openInputStream(Uri.parse(imageUri)).use { input ->
                        require(input != null) { "Could not save the timetable photo." }
                        FileOutputStream(target).use { input.copyTo(it) }
                    }
                    // The stored photoUri becomes a file: URI for the private copy.
                    Uri.fromFile(target).toString()
                }
                // Normalizes the row before inserting it: trimmed name, no distance, unsaved, zero
                // confirmations, today's date, and hasPhoto set from whether a copy was made.
                savedId = repository.addMosque(mosque.copy(name = mosque.name.trim(), distance = "", isSaved = false, confirmations = 0, lastUpdated = LocalDate.now().toString(), hasPhoto = detachedImage != null, photoUri = detachedImage))
                // A failure to raise the profile counter does not turn an inserted mosque into a
                // reported failure.
                runCatching { profileRepository.incrementMosquesAdded() }
                saveState.value = MosqueSaveState(savedId = savedId)
            } catch (cancelled: kotlinx.coroutines.CancellationException) {
                // Deletes the photo only if no row was inserted. Once saved, the row points at
                // that file.
                if (savedId == null) photoFile?.delete()
                throw cancelled
            } catch (throwable: Exception) {
                if (savedId == null) photoFile?.delete()
                // Uses a generic message when the exception carries none.
                saveState.value = MosqueSaveState(error = throwable.message ?: "Could not save mosque. Try again.")
            }
        }
    }
}
