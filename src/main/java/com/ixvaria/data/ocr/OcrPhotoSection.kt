/*
 * Lets the user photograph or pick an image of a timetable, hands its Uri to
 * OcrViewModel.processPhoto, and draws one card for each OcrState the view model emits. The Idle
 * card starts the camera, which writes into a cache file exposed through FileProvider, or opens
 * the gallery picker; both results end in the same processPhoto call. Three flows (ocrState,
 * extractedTimes, jumuahTime) are collected as Compose state. Two keyed effects push extracted
 * values up to the caller, and the Retake and Try again links call reset so a new attempt can
 * begin.
 */
package com.ixvaria.data.ocr

import android.app.Application
import android.net.Uri
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.CameraAlt
import androidx.compose.material.icons.filled.CheckCircle
import androidx.compose.material.icons.filled.Warning
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.core.content.FileProvider
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.viewmodel.compose.viewModel
import java.io.File

/**
 * Renders the capture and result card, forwarding detected times to the caller. onTimesExtracted
 * receives only non-empty maps. onJumuahExtracted fires on first composition and on every change
 * of the Jumu'ah value, null included, and defaults to a no-op.
 */
@Composable
fun OcrPhotoSection(
    modifier: Modifier = Modifier,
    onTimesExtracted: (Map<String, String>) -> Unit,
    onJumuahExtracted: (String?) -> Unit = {}
) {
    val context = LocalContext.current
    // OcrViewModel is built from the Application rather than the Activity context, so the view
    // model, which outlives configuration changes, does not hold on to a destroyed Activity.
    val app     = context.applicationContext as Application

    // viewModel() scopes the instance to the nearest ViewModelStoreOwner, so recomposition and
    // rotation reuse the same OcrViewModel and its state. The factory runs only when no instance
    // exists yet.
    val ocrViewModel: OcrViewModel = viewModel(
        factory = object : ViewModelProvider.Factory {
            // The cast is unchecked because create returns an OcrViewModel whatever modelClass is
            // requested; this factory is only passed to this one viewModel call.
            @Suppress("UNCHECKED_CAST")
            override fun <T : ViewModel> create(modelClass: Class<T>): T {
                // Here the view model receives the applicationContext cast to Application.
                return OcrViewModel(app) as T
            }
        }
    )
    // Every emission of these flows triggers recomposition; ocrState alone chooses which card is
    // drawn below.
    val ocrState      by ocrViewModel.ocrState.collectAsState()
    val extractedTimes by ocrViewModel.extractedTimes.collectAsState()
    val jumuahTime    by ocrViewModel.jumuahTime.collectAsState()

    // Hold a Uri while the camera app is open, and across the activity's recreation meanwhile
    var photoUri by rememberSaveable { mutableStateOf<Uri?>(null) }

    // Camera launcher — takes a full-res photo and saves to photoUri
    val cameraLauncher = rememberLauncherForActivityResult(
        ActivityResultContracts.TakePicture()
    ) { success ->
        if (success && photoUri != null) {
            // A smart cast cannot apply to a delegated var, so the null check above is what backs
            // this non-null assertion. If the user cancels the camera, success is false and
            // nothing is processed.
            ocrViewModel.processPhoto(photoUri!!)
        }
    }

    // Gallery picker — lets users pick an existing photo
    val galleryLauncher = rememberLauncherForActivityResult(
        ActivityResultContracts.GetContent()
    ) { uri ->
        uri?.let { ocrViewModel.processPhoto(it) }
    }

    // When times are extracted, pass them up to the form
    LaunchedEffect(extractedTimes) {
        // Empty maps are skipped, so the form's current entries are never replaced by an empty
        // result. Because the effect is keyed on the map's value, re-emitting an equal map does
        // not fire the callback again.
        if (extractedTimes.isNotEmpty()) {
            onTimesExtracted(extractedTimes)
        }
    }

    // When Jumu'ah is detected, notify the form
    LaunchedEffect(jumuahTime) {
        // This effect has no null guard. It runs once at first composition with the current value,
        // which may be null, and again each time the value changes, for example from "13:30" back
        // to null.
        onJumuahExtracted(jumuahTime)
    }

    // The Idle branch emits two children, the camera card and the gallery link; every other branch
    // emits one card.
    Column(modifier = modifier.fillMaxWidth()) {

        // Binding the subject to state lets the branches below smart-cast it and read state.result
        // or state.message.
        when (val state = ocrState) {

            // ── Idle ─────────────────────────────────────────────
            is OcrState.Idle -> {
                // The whole card is the camera trigger. Each tap creates a new timestamped file
                // name in cacheDir, so a new shot never targets the previous photo's Uri.
                Box(
                    modifier = Modifier
                        .fillMaxWidth()
                        .clip(RoundedCornerShape(16.dp))
                        .background(Color(0xFF1A3324))
                        .border(2.dp, Color(0x882D7A4A), RoundedCornerShape(16.dp))
                        .clickable {
                            // Create a temp file for the camera to write into
                            val file = File(context.cacheDir,
                                "mosque_photo_${System.currentTimeMillis()}.jpg")
                            // The authority must match a FileProvider declared in the manifest,
                            // and the file must sit under one of its configured paths. Otherwise
                            // getUriForFile throws IllegalArgumentException. photoUri is assigned
                            // before launching so the camera callback can read it.
                            photoUri = FileProvider.getUriForFile(
                                context,
                                "${context.packageName}.fileprovider",
                                file
                            )
                            // TakePicture writes the full-resolution image to this Uri and reports
                            // only a Boolean, which is why the Uri must be kept in photoUri.
                            cameraLauncher.launch(photoUri!!)
                        }
                        .padding(32.dp),
                    contentAlignment = Alignment.Center
                ) {
                    Column(horizontalAlignment = Alignment.CenterHorizontally) {
                        Icon(
                            Icons.Default.CameraAlt,
                            contentDescription = "Take Photo",
                            modifier = Modifier.size(36.dp),
                            tint     = Color(0xFFA8C4B0)
                        )
                        Spacer(modifier = Modifier.height(12.dp))
                        Text(
                            text       = "Take Photo of Timetable",
                            color      = Color(0xFFF5F0E6),
                            fontSize   = 14.sp,
                            fontWeight = FontWeight.SemiBold
                        )
                        Text(
                            text     = "Times will be auto-detected from the board",
                            color    = Color(0xFFA8C4B0),
                            fontSize = 11.sp
                        )
                    }
                }

                // Gallery option below camera
                Text(
                    text     = "or pick from gallery",
                    modifier = Modifier
                        .padding(top = 8.dp)
                        .clickable { galleryLauncher.launch("image/*") }
                        .padding(4.dp)
                        .align(Alignment.CenterHorizontally),
                    color    = Color(0xFFC9A84C),
                    fontSize = 12.sp
                )
            }

            // ── Processing ───────────────────────────────────────
            is OcrState.Processing -> {
                // The processing card has no click handler, so no new capture or pick can start
                // until the state leaves Processing.
                Box(
                    modifier = Modifier
                        .fillMaxWidth()
                        .clip(RoundedCornerShape(16.dp))
                        .background(Color(0xFF1A3324))
                        .border(2.dp, Color(0xFF2D7A4A), RoundedCornerShape(16.dp))
                        .padding(32.dp),
                    contentAlignment = Alignment.Center
                ) {
                    Column(horizontalAlignment = Alignment.CenterHorizontally) {
                        CircularProgressIndicator(
                            modifier = Modifier.size(36.dp),
                            color    = Color(0xFFC9A84C),
                            strokeWidth = 3.dp
                        )
                        Spacer(modifier = Modifier.height(12.dp))
                        Text(
                            text       = "Reading timetable...",
                            color      = Color(0xFFF5F0E6),
                            fontSize   = 14.sp,
                            fontWeight = FontWeight.SemiBold
                        )
                        Text(
                            text     = "Detecting prayer names and times",
                            color    = Color(0xFFA8C4B0),
                            fontSize = 11.sp
                        )
                    }
                }
            }

            // ── Success ───────────────────────────────────────────
            is OcrState.Success -> {
                // The success card tints the background with 15% alpha of the border colour
                // instead of using a solid fill.
                Box(
                    modifier = Modifier
                        .fillMaxWidth()
                        .clip(RoundedCornerShape(16.dp))
                        .background(Color(0xFF2D7A4A).copy(alpha = 0.15f))
                        .border(2.dp, Color(0xFF2D7A4A), RoundedCornerShape(16.dp))
                        .padding(16.dp),
                    contentAlignment = Alignment.TopStart
                ) {
                    Column {
                        Row(verticalAlignment = Alignment.CenterVertically) {
                            Icon(
                                Icons.Default.CheckCircle,
                                contentDescription = null,
                                modifier = Modifier.size(20.dp),
                                tint     = Color(0xFF3D9A5A)
                            )
                            Spacer(modifier = Modifier.width(8.dp))
                            Text(
                                "Times detected successfully!",
                                color      = Color(0xFF3D9A5A),
                                fontSize   = 14.sp,
                                fontWeight = FontWeight.SemiBold
                            )
                        }
                        Spacer(modifier = Modifier.height(8.dp))
                        // The count adds one when a Jumu'ah time exists. For example, 4 jamaat
                        // times plus a non-null jumuahTime reads "5 prayer times detected"; the
                        // if-expression binds as the right-hand operand of the addition.
                        Text(
                            "${state.result.jamaatTimes.size + if (state.result.jumuahTime != null) 1 else 0} prayer times detected. Please verify below.",
                            color    = Color(0xFFA8C4B0),
                            fontSize = 12.sp
                        )
                        Spacer(modifier = Modifier.height(8.dp))
                        // Retake calls reset on the view model. The card shown next follows
                        // whatever ocrState that call emits, and the camera only starts again from
                        // the Idle card.
                        Text(
                            "Retake photo",
                            color    = Color(0xFFC9A84C),
                            fontSize = 12.sp,
                            modifier = Modifier.clickable { ocrViewModel.reset() }
                        )
                    }
                }
            }

            // ── Low Confidence ────────────────────────────────────
            is OcrState.LowConfidence -> {
                // The low-confidence card follows the same layout as the success card, with a
                // warning icon and gold accents instead of green.
                Box(
                    modifier = Modifier
                        .fillMaxWidth()
                        .clip(RoundedCornerShape(16.dp))
                        .background(Color(0xFFC9A84C).copy(alpha = 0.1f))
                        .border(2.dp, Color(0xFFC9A84C), RoundedCornerShape(16.dp))
                        .padding(16.dp),
                    contentAlignment = Alignment.TopStart
                ) {
                    Column {
                        Row(verticalAlignment = Alignment.CenterVertically) {
                            Icon(
                                Icons.Default.Warning,
                                contentDescription = null,
                                modifier = Modifier.size(20.dp),
                                tint     = Color(0xFFC9A84C)
                            )
                            Spacer(modifier = Modifier.width(8.dp))
                            Text(
                                "Partially detected",
                                color      = Color(0xFFC9A84C),
                                fontSize   = 14.sp,
                                fontWeight = FontWeight.SemiBold
                            )
                        }
                        Spacer(modifier = Modifier.height(8.dp))
                        // Unlike the success message, this count covers jamaatTimes only and
                        // leaves out any Jumu'ah time. With 3 jamaat times it reads "Only 3 times
                        // were detected".
                        Text(
                            "Only ${state.result.jamaatTimes.size} times were detected. Please fill in missing times manually.",
                            color    = Color(0xFFA8C4B0),
                            fontSize = 12.sp
                        )
                        Spacer(modifier = Modifier.height(8.dp))
                        Text(
                            "Retake photo",
                            color    = Color(0xFFC9A84C),
                            fontSize = 12.sp,
                            modifier = Modifier.clickable { ocrViewModel.reset() }
                        )
                    }
                }
            }

            // ── Error ─────────────────────────────────────────────
            is OcrState.Error -> {
                // The error card shows no icon; its state comes only from the red fill and border.
                Box(
                    modifier = Modifier
                        .fillMaxWidth()
                        .clip(RoundedCornerShape(16.dp))
                        .background(Color(0xFF3A1515))
                        .border(2.dp, Color(0xFF8B3A3A), RoundedCornerShape(16.dp))
                        .padding(16.dp),
                    contentAlignment = Alignment.TopStart
                ) {
                    Column {
                        Text(
                            "Could not read timetable",
                            color      = Color(0xFFE57373),
                            fontSize   = 14.sp,
                            fontWeight = FontWeight.SemiBold
                        )
                        // The view model's message is shown as it is under the fixed heading, so
                        // its wording reaches the user unchanged.
                        Text(
                            state.message,
                            color    = Color(0xFFA8C4B0),
                            fontSize = 12.sp
                        )
                        Spacer(modifier = Modifier.height(8.dp))
                        // Try again calls the same reset as the Retake links, so recovering from
                        // an error follows the same path as retaking a photo.
                        Text(
                            "Try again",
                            color    = Color(0xFFC9A84C),
                            fontSize = 12.sp,
                            modifier = Modifier.clickable { ocrViewModel.reset() }
                        )
                    }
                }
            }
        }
    }
}
