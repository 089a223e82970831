/*
 * Collects a new mosque entry on one Compose screen: a name, six jamaat times read from a
 * timetable photo or typed by hand, and a pin placed by GPS, place search, a map tap or typed
 * coordinates. A camera or gallery photo first goes through BoardCropDialog, and the cropped image
 * goes to OcrViewModel, whose state fills the time fields once for each new photo. Location flows
 * through MosqueViewModel: GPS fixes fill the latitude and longitude text, and each valid pin is
 * reverse-geocoded into pinAddress. Editing the times or the pin clears the matching confirmation
 * checkbox, so saving needs a name, valid times, an in-range pin and both boxes ticked again. Once
 * saveState carries a savedId, the form is replaced by a confirmation view.
 */
package com.ixvaria.ui.screens

import android.Manifest
import android.content.Intent
import android.net.Uri
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.CheckCircle
import androidx.compose.material.icons.filled.MyLocation
import androidx.compose.material.icons.filled.PhotoCamera
import androidx.compose.material.icons.filled.PhotoLibrary
import androidx.compose.material.icons.filled.Save
import androidx.compose.material.icons.filled.Search
import androidx.compose.material.icons.filled.Tune
import androidx.compose.material3.Button
import androidx.compose.material3.Checkbox
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Divider
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import androidx.core.content.FileProvider
import androidx.hilt.navigation.compose.hiltViewModel
import androidx.lifecycle.viewmodel.compose.viewModel
import coil.compose.AsyncImage
import com.ixvaria.data.model.Mosque
import com.ixvaria.data.ocr.OcrState
import com.ixvaria.data.ocr.OcrViewModel
import com.ixvaria.utils.PrayerTimeOcrParser
import java.io.File
import kotlinx.coroutines.launch

/**
 * MosqueViewModel comes from Hilt and OcrViewModel from the plain viewModel() factory, so they are
 * separate instances that only meet through this screen's state.
 */
@Composable
fun AddMasjidScreen(viewModel: MosqueViewModel = hiltViewModel()) {
    val context = LocalContext.current
    val ocrViewModel: OcrViewModel = viewModel()
    val ocrState by ocrViewModel.ocrState.collectAsState()
    val fix by viewModel.location.collectAsState()
    val locating by viewModel.locating.collectAsState()
    val error by viewModel.locationError.collectAsState()
    val saveState by viewModel.saveState.collectAsState()

    var name by rememberSaveable { mutableStateOf("") }
    // Six entries, in the order of PrayerTimeOcrParser.prayerNames, with index 5 used for Jummah.
    // Each edit swaps in a new ArrayList instead of changing this one in place, because setting
    // the same list reference again would not be seen as a state change.
    var times by rememberSaveable { mutableStateOf(ArrayList(List(6) { "" })) }
    var latText by rememberSaveable { mutableStateOf("") }
    var lngText by rememberSaveable { mutableStateOf("") }
    var photoUri by rememberSaveable { mutableStateOf<String?>(null) }
    // Keeps the uncropped source, so "Edit photo crop" re-crops from the full picture and not from
    // an already cropped one.
    var originalPhotoUri by rememberSaveable { mutableStateOf<String?>(null) }
    // While this is non-null the crop dialog is shown; clearing it closes the dialog.
    var cropSourceUri by rememberSaveable { mutableStateOf<String?>(null) }
    // Holds the FileProvider uri across the camera activity, because the result callback only
    // receives a success flag and not the uri.
    var cameraUri by rememberSaveable { mutableStateOf<String?>(null) }
    var timesConfirmed by rememberSaveable { mutableStateOf(false) }
    // Records which photo's OCR result has already filled the times, so a later emission for the
    // same photo does not overwrite the user's edits.
    var appliedOcrPhotoUri by rememberSaveable { mutableStateOf<String?>(null) }
    var locationConfirmed by rememberSaveable { mutableStateOf(false) }
    // Only while this is true may an arriving GPS fix overwrite the coordinate text; every manual
    // placement sets it back to false.
    var useGpsForCoords by rememberSaveable { mutableStateOf(false) }
    var showManualCoords by rememberSaveable { mutableStateOf(false) }
    // Uses remember and not rememberSaveable, so this message and the two search flags below are
    // dropped when the activity is recreated.
    var photoError by remember { mutableStateOf<String?>(null) }
    var addressQuery by rememberSaveable { mutableStateOf("") }
    var addressSearching by remember { mutableStateOf(false) }
    var addressSearchError by remember { mutableStateOf<String?>(null) }
    val pinAddress by viewModel.pinAddress.collectAsState()
    val scope = rememberCoroutineScope()

    // While OCR runs, the photo buttons, crop editing, time fields and save are disabled.
    val reading = ocrState is OcrState.Processing
    // Unlike the LaunchedEffect below, this also takes the partial result of an Error, so row
    // previews can still show for a photo that failed to parse.
    val ocrResult = when (val state = ocrState) {
        is OcrState.Success -> state.result
        is OcrState.LowConfidence -> state.result
        is OcrState.Error -> state.partialResult
        else -> null
    }

    val locationPermissionLauncher = rememberLauncherForActivityResult(
        ActivityResultContracts.RequestMultiplePermissions()
    ) {
        // Runs whatever the user answered, because the grant map is not read here.
        useGpsForCoords = true
        viewModel.refreshLocation()
    }

    val galleryLauncher = rememberLauncherForActivityResult(
        ActivityResultContracts.OpenDocument()
    ) { uri: Uri? ->
        if (uri != null) {
            // takePersistableUriPermission throws when the provider offers no persistable grant;
            // the failure is swallowed and the uri is still used for cropping.
            runCatching {
                context.contentResolver.takePersistableUriPermission(uri, Intent.FLAG_GRANT_READ_URI_PERMISSION)
            }
            cropSourceUri = uri.toString()
        }
    }

    // TakePicture writes to our own FileProvider uri. A failed or cancelled
    // capture leaves cropSourceUri unset, so the crop step never opens.
    val cameraLauncher = rememberLauncherForActivityResult(
        ActivityResultContracts.TakePicture(),
    ) { success ->
        if (success) cropSourceUri = cameraUri
    }

    // Re-center the pin only when a fresh GPS fix arrives, not on every keystroke.
    LaunchedEffect(fix) {
        if (useGpsForCoords) fix?.let {
            latText = "%.7f".format(java.util.Locale.US, it.latitude)
            lngText = "%.7f".format(java.util.Locale.US, it.longitude)
            locationConfirmed = false
        }
    }

    // Reverse-geocode the current pin, for both GPS and manual pins.
    val pinLatD = latText.toDoubleOrNull()?.takeIf { it in -90.0..90.0 }
    // Text that does not parse, or is out of range, yields null; for example, "91" for latitude or
    // "12,5" both give null, and a null coordinate hides the pin and blocks saving.
    val pinLngD = lngText.toDoubleOrNull()?.takeIf { it in -180.0..180.0 }
    // Keyed on the parsed values and not on the raw text, so "51.5" and "51.50" do not trigger a
    // second lookup.
    LaunchedEffect(pinLatD, pinLngD) {
        if (pinLatD != null && pinLngD != null) viewModel.describePin(pinLatD, pinLngD)
    }

    // Success and LowConfidence fill the fields; the partial result of an Error never does.
    LaunchedEffect(ocrState) {
        val result = when (val state = ocrState) {
            is OcrState.Success -> state.result
            is OcrState.LowConfidence -> state.result
            else -> null
        }
        // Re-apply OCR times only when OCR results arrive for a NEW photo.
        if (result != null && appliedOcrPhotoUri != photoUri) {
            // Jummah is read from jumuahTime and every other prayer from jamaatTimes; a prayer
            // missing from the result becomes an empty field.
            times = ArrayList(PrayerTimeOcrParser.prayerNames.map { prayer ->
                if (prayer == "Jummah") result.jumuahTime.orEmpty() else result.jamaatTimes[prayer].orEmpty()
            })
            timesConfirmed = false
            // Set to the current photoUri, which onCropped assigned before processPhoto started.
            appliedOcrPhotoUri = photoUri
        }
    }

    // On apply, the original source is kept for re-cropping, the old times and confirmation are
    // cleared, and OCR starts on the cropped uri with the sixRows flag from the dialog.
    cropSourceUri?.let { source ->
        // The crop dialog owns the selected photo until the user applies or cancels it.
        BoardCropDialog(
            uri = Uri.parse(source),
            onDismiss = { cropSourceUri = null },
            onCropped = { cropped, sixRows ->
                originalPhotoUri = source
                photoUri = cropped.toString()
                cropSourceUri = null
                times = ArrayList(List(6) { "" })
                timesConfirmed = false
                ocrViewModel.processPhoto(cropped, sixRows)
            },
        )
    }

    // && binds tighter than ||, so each entry passes if it is the blank Jummah slot or a valid
    // time for its prayer. For example, five valid times and "" at index 5 give true, while "" at
    // index 2 gives false.
    val parsedTimes = times.mapIndexed { index, value ->
        // The Jummah time is optional.
        index == 5 && value.isBlank() || PrayerTimeOcrParser.isValidTime(value, PrayerTimeOcrParser.prayerNames[index])
    }.all { it }

    Column(
        modifier = Modifier
            .fillMaxSize()
            .statusBarsPadding()
            .imePadding()
            .verticalScroll(rememberScrollState())
            .padding(16.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        Text("Add Masjid", style = MaterialTheme.typography.headlineSmall)

        // After a successful save the whole form is hidden; only this branch shows until the state
        // is reset.
        if (saveState.savedId != null) {
            // Success state: confirmation and a button to start a new entry.
            Icon(
                Icons.Default.CheckCircle,
                contentDescription = null,
                modifier = Modifier.size(48.dp),
            )
            Text("Mosque saved", style = MaterialTheme.typography.titleLarge)
            Text(name)
            Text("Saved on this phone")
            // Clears the name, times, photos and time confirmation, but keeps the coordinate text
            // and search query. The next entry therefore starts at the same pin with its
            // confirmation cleared.
            Button(
                onClick = {
                    name = ""
                    times = ArrayList(List(6) { "" })
                    photoUri = null
                    originalPhotoUri = null
                    timesConfirmed = false
                    locationConfirmed = false
                    viewModel.resetSaveState()
                    ocrViewModel.reset()
                },
            ) { Text("Add another mosque") }
        } else {

        OutlinedTextField(
            value = name,
            onValueChange = { name = it },
            modifier = Modifier.fillMaxWidth(),
            enabled = !saveState.saving,
            label = { Text("Mosque name") },
            singleLine = true,
        )

        Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top) {
            // The temp file and its uri are created before launch, and cameraUri is stored first
            // so the result callback can hand it to cropping. Any exception here, such as a
            // FileProvider authority not matching "<package>.fileprovider", turns into photoError.
            OutlinedButton(
                onClick = {
                    try {
                        val file = File.createTempFile("capture_", ".jpg", context.cacheDir)
                        val uri = FileProvider.getUriForFile(
                            context,
                            "${context.packageName}.fileprovider",
                            file,
                        )
                        cameraUri = uri.toString()
                        cameraLauncher.launch(uri)
                    } catch (_: Exception) {
                        photoError = "Camera unavailable. Choose a photo from the gallery."
                    }
                },
                modifier = Modifier.weight(1f),
                enabled = !reading && !saveState.saving,
            ) {
                Icon(Icons.Default.PhotoCamera, contentDescription = null)
                Spacer(Modifier.width(8.dp))
                Text("Take photo")
            }
            // OpenDocument is given an image MIME filter; the picked uri goes through the
            // persistable-permission step above.
            OutlinedButton(
                onClick = { galleryLauncher.launch(arrayOf("image/*")) },
                modifier = Modifier.weight(1f),
                enabled = !reading && !saveState.saving,
            ) {
                Icon(Icons.Default.PhotoLibrary, contentDescription = null)
                Spacer(Modifier.width(8.dp))
                Text("Choose from gallery")
            }
        }

        photoError?.let {
            Text(it, color = MaterialTheme.colorScheme.error)
        }

        // Shows the cropped image that OCR read, not the original source.
        photoUri?.let { uri ->
            AsyncImage(
                model = Uri.parse(uri),
                contentDescription = "Selected mosque timetable",
                modifier = Modifier.fillMaxWidth().height(320.dp),
                contentScale = ContentScale.Fit,
            )
            // Falls back to the shown uri when no original was recorded.
            TextButton(
                enabled = !reading && !saveState.saving,
                onClick = { cropSourceUri = originalPhotoUri ?: uri },
            ) {
                Icon(Icons.Default.Tune, contentDescription = null)
                Spacer(Modifier.width(8.dp))
                Text("Edit photo crop")
            }
        }

        if (reading) {
            LinearProgressIndicator(Modifier.fillMaxWidth())
            Text("Reading prayer rows...")
        }

        // An Error shows one message; a LowConfidence result shows each of its error strings on
        // its own line.
        when (val state = ocrState) {
            is OcrState.Error -> Text(state.message, color = MaterialTheme.colorScheme.error, style = MaterialTheme.typography.bodySmall)
            is OcrState.LowConfidence -> state.result.errors.forEach {
                Text(it, color = MaterialTheme.colorScheme.error, style = MaterialTheme.typography.bodySmall)
            }
            else -> Unit
        }

        Text("Jamaat times", style = MaterialTheme.typography.titleMedium)
        // A row crop preview appears above a field only when the OCR result has bounds for that
        // prayer and a photo is still set.
        PrayerTimeOcrParser.prayerNames.forEachIndexed { index, prayer ->
            val preview = ocrResult?.rowBounds?.get(prayer)
            if (preview != null) {
                photoUri?.let { PrayerRowPreview(it, prayer, preview) }
            }
            val timeValue = times[index]
            // Blank fields are not flagged red, but parsedTimes still rejects a blank in any slot
            // other than Jummah, so Save stays disabled.
            val isInvalid = timeValue.isNotBlank() &&
                !PrayerTimeOcrParser.isValidTime(timeValue, prayer)
            // Any edit drops the time confirmation, so changed times must be confirmed again.
            OutlinedTextField(
                value = timeValue,
                onValueChange = {
                    times = ArrayList(times).apply { this[index] = it }
                    timesConfirmed = false
                },
                modifier = Modifier.fillMaxWidth(),
                enabled = !reading && !saveState.saving,
                label = { Text(if (index == 5) "Jummah (optional)" else prayer) },
                placeholder = { Text(if (index == 0) "5:50 AM" else "1:30 PM") },
                isError = isInvalid,
                singleLine = true,
            )
        }

        Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.Start) {
            // Can be ticked only while every time passes parsedTimes; after ticking, any edit
            // unticks it through the field callbacks.
            Checkbox(
                checked = timesConfirmed,
                onCheckedChange = { timesConfirmed = it },
                enabled = parsedTimes && !reading && !saveState.saving,
            )
            Text("I confirm these jamaat times", modifier = Modifier.weight(1f))
        }

        Divider()
        Text("Mosque location", style = MaterialTheme.typography.titleMedium)
        Text(
            "Stand at the mosque, then tap below. Or search a place, or tap the map to drop the pin yourself.",
            style = MaterialTheme.typography.bodySmall,
        )

        // Search a place by name; a hit drops the pin, which still needs confirming.
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.CenterVertically) {
            // Typing clears the previous "not found" message.
            OutlinedTextField(
                value = addressQuery,
                onValueChange = { addressQuery = it; addressSearchError = null },
                modifier = Modifier.weight(1f),
                enabled = !addressSearching && !saveState.saving,
                label = { Text("Search a place") },
                singleLine = true,
            )
            // A blank query returns early. The lookup runs in the composition's coroutine scope,
            // so it stops if the screen leaves composition. hit.first is used as latitude and
            // hit.second as longitude.
            IconButton(
                onClick = {
                    val query = addressQuery.trim()
                    if (query.isEmpty()) return@IconButton
                    addressSearching = true
                    addressSearchError = null
                    scope.launch {
                        val hit = viewModel.searchAddress(query)
                        if (hit != null) {
                            latText = "%.7f".format(java.util.Locale.US, hit.first)
                            lngText = "%.7f".format(java.util.Locale.US, hit.second)
                            // Manual placement, not GPS - the operator confirms it.
                            useGpsForCoords = false
                            locationConfirmed = false
                        } else {
                            addressSearchError = "Couldn't find that place."
                        }
                        addressSearching = false
                    }
                },
                enabled = !addressSearching && !saveState.saving && addressQuery.isNotBlank(),
            ) {
                if (addressSearching) CircularProgressIndicator(
                    modifier = Modifier.size(20.dp),
                    strokeWidth = 2.dp,
                ) else Icon(Icons.Default.Search, contentDescription = "Search")
            }
        }
        addressSearchError?.let {
            Text(it, color = MaterialTheme.colorScheme.error, style = MaterialTheme.typography.bodySmall)
        }

        // GPS mode is switched on before the permission request, so the fix that follows is
        // allowed to move the pin.
        OutlinedButton(
            onClick = {
                useGpsForCoords = true
                locationPermissionLauncher.launch(
                    arrayOf(
                        Manifest.permission.ACCESS_FINE_LOCATION,
                        Manifest.permission.ACCESS_COARSE_LOCATION,
                    ),
                )
            },
            enabled = !locating && !saveState.saving,
        ) {
            Icon(Icons.Default.MyLocation, contentDescription = null)
            Spacer(Modifier.width(8.dp))
            Text(if (locating) "Finding your exact location..." else "Use current location")
        }

        // The location error comes from MosqueViewModel and is shown as it is given.
        error?.let { Text(it, color = MaterialTheme.colorScheme.error) }

        // Live accuracy readout so the fix can be watched narrowing down before confirming.
        fix?.let { liveFix ->
            val pinpoint = liveFix.accuracy <= PINPOINT_ACCURACY_METERS
            // The accuracy is truncated for display; for example, 4.8 m reads as "within 4 m".
            Text(
                if (pinpoint) {
                    "Pinpoint accuracy: within ${liveFix.accuracy.toInt()} m"
                } else {
                    "Narrowing down: within ${liveFix.accuracy.toInt()} m"
                },
                color = if (pinpoint) {
                    MaterialTheme.colorScheme.primary
                } else {
                    MaterialTheme.colorScheme.tertiary
                },
                style = MaterialTheme.typography.bodySmall,
            )
        }

        // Visual pin placement: tap the map to put the pin where the mosque is.
        val mapModifier = Modifier
            .fillMaxWidth()
            .height(176.dp)
            .testTag("mosque_location_map")
        // The pin is passed only when both coordinates are valid. While saving, onPinChanged is
        // null and no callback is given. A tap writes the coordinates in the same Locale.US format
        // as GPS, then drops GPS mode and the confirmation.
        MosqueMap(
            modifier = mapModifier,
            pin = if (pinLatD != null && pinLngD != null) pinLatD to pinLngD else null,
            onPinChanged = if (saveState.saving) null else { lat, lng ->
                latText = "%.7f".format(java.util.Locale.US, lat)
                lngText = "%.7f".format(java.util.Locale.US, lng)
                locationConfirmed = false
                useGpsForCoords = false
            },
        )
        // Address of the current pin, once it has been looked up.
        Text(
            when {
                // The placeholder "Finding the address..." stays until pinAddress holds a value
                // for the pin.
                pinLatD == null || pinLngD == null -> "No location chosen yet"
                else -> pinAddress ?: "Finding the address..."
            },
            style = MaterialTheme.typography.bodyMedium,
        )

        // Optional manual coordinate entry.
        TextButton(
            onClick = { showManualCoords = !showManualCoords },
            enabled = !saveState.saving,
        ) {
            Text(
                if (showManualCoords) "Hide coordinate entry"
                else "Enter exact coordinates instead",
            )
        }
        if (showManualCoords) {
            // The field is flagged only when there is text that fails the parse or range check in
            // pinLatD; the longitude field below does the same with pinLngD.
            OutlinedTextField(
                value = latText,
                // Manual entry is a manual placement - drop the confirmation.
                onValueChange = { latText = it; locationConfirmed = false; useGpsForCoords = false },
                modifier = Modifier.fillMaxWidth(),
                enabled = !saveState.saving,
                isError = latText.isNotBlank() && pinLatD == null,
                keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Decimal),
                label = { Text("Latitude") },
                singleLine = true,
            )

            OutlinedTextField(
                value = lngText,
                // Manual entry is a manual placement - drop the confirmation.
                onValueChange = { lngText = it; locationConfirmed = false; useGpsForCoords = false },
                modifier = Modifier.fillMaxWidth(),
                enabled = !saveState.saving,
                isError = lngText.isNotBlank() && pinLngD == null,
                keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Decimal),
                label = { Text("Longitude") },
                singleLine = true,
            )
        }

        Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.Start) {
            // Needs both coordinates valid; any later pin change unticks it.
            Checkbox(
                checked = locationConfirmed,
                onCheckedChange = { locationConfirmed = it },
                enabled = pinLatD != null && pinLngD != null && !saveState.saving,
            )
            Text("I confirm this is the mosque's location", modifier = Modifier.weight(1f))
        }

        saveState.error?.let { Text(it, color = MaterialTheme.colorScheme.error) }

        // Every input rule meets here: name, valid times, in-range pin, both confirmations, no OCR
        // running and no save in flight.
        val canSave = name.isNotBlank() &&
            parsedTimes && pinLatD != null && pinLngD != null &&
            timesConfirmed && locationConfirmed && !reading && !saveState.saving

        // The !! on the coordinates rests on canSave, which keeps this button disabled unless both
        // are non-null. Times go through to12Hour per prayer, and the cropped photoUri is stored,
        // not the original.
        Button(
            onClick = {
                // Times are stored in 12-hour form.
                fun time(i: Int) = PrayerTimeOcrParser.to12Hour(times[i], PrayerTimeOcrParser.prayerNames[i])
                viewModel.addMosque(
                    Mosque(
                        name = name,
                        latitude = pinLatD!!,
                        longitude = pinLngD!!,
                        fajrJamaat = time(0),
                        dhuhrJamaat = time(1),
                        asrJamaat = time(2),
                        maghribJamaat = time(3),
                        ishaJamaat = time(4),
                        jumuahTime = time(5),
                        photoUri = photoUri,
                    ),
                )
            },
            modifier = Modifier.fillMaxWidth().heightIn(min = 48.dp),
            enabled = canSave,
        ) {
            Icon(Icons.Default.Save, contentDescription = null)
            Spacer(Modifier.width(8.dp))
            // The label switches while saving; the button is disabled at that time because canSave
            // needs saving to be false.
            Text(if (saveState.saving) "Saving..." else "Save mosque")
        }
        }
    }
}
