/*
 * Runs OCR on a photo in the view model scope and publishes its outcome as a state flow, with the
 * read times and Jumu'ah time in their own flows that the user can edit. Each processPhoto call
 * cancels the earlier run and clears old results before starting. reset returns everything to
 * Idle, and onCleared closes the engine.
 */
package com.ixvaria.data.ocr

import android.app.Application
import android.net.Uri
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch

class OcrViewModel(application: Application) : AndroidViewModel(application) {

    /**
     * Holds the current run so a new photo or reset can cancel it before it overwrites newer
     * state.
     */
    private var processingJob: Job? = null
    private val ocrEngine = MosqueOcrEngine(application)

    private val _ocrState = MutableStateFlow<OcrState>(OcrState.Idle)
    val ocrState: StateFlow<OcrState> = _ocrState.asStateFlow()

    /** Times read by the last OCR run. */
    private val _extractedTimes = MutableStateFlow<Map<String, String>>(emptyMap())
    val extractedTimes: StateFlow<Map<String, String>> = _extractedTimes.asStateFlow()

    /** Jumu'ah time from the last OCR run, if any. */
    private val _jumuahTime = MutableStateFlow<String?>(null)
    val jumuahTime: StateFlow<String?> = _jumuahTime.asStateFlow()

    fun processPhoto(uri: Uri, sixRowBoard: Boolean = false) {
        processingJob?.cancel()
        _extractedTimes.value = emptyMap()
        _jumuahTime.value = null

        processingJob = viewModelScope.launch {
            _ocrState.value = OcrState.Processing
            try {
                val result = ocrEngine.extractTimesFromImage(uri, sixRowBoard)
                _extractedTimes.value = result.jamaatTimes
                _jumuahTime.value = result.jumuahTime

                // A confidence of 0.6 or more gives Success even with no times. At 0.4 with two
                // times the state is LowConfidence. At 0.4 with no times it is Error, carrying the
                // engine's first error or the fallback message.
                _ocrState.value = when {
                    result.confidence >= 0.6f -> OcrState.Success(result)
                    result.jamaatTimes.isNotEmpty() -> OcrState.LowConfidence(result)
                    else -> OcrState.Error(
                        result.errors.firstOrNull() ?: "Could not read timetable. Please enter times manually.",
                        result
                    )
                }
            } catch (e: kotlinx.coroutines.CancellationException) {
                // Rethrown so that cancelling the job is not reported as a failure by the catch
                // below.
                throw e
            } catch (e: Exception) {
                _ocrState.value = OcrState.Error("Failed to process image: ${e.message}")
            }
        }
    }

    /** Replaces a single extracted time. */
    fun updateTime(prayer: String, time: String) {
        // Adding the pair builds a new map, so the flow emits; an existing key is replaced and a
        // new key is added.
        _extractedTimes.value = _extractedTimes.value + (prayer to time)
    }

    fun reset() {
        processingJob?.cancel()
        _ocrState.value = OcrState.Idle
        _extractedTimes.value = emptyMap()
        _jumuahTime.value = null
    }

    override fun onCleared() {
        super.onCleared()
        ocrEngine.close()
    }
}
