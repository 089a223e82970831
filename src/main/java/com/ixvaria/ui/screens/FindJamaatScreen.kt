/*
 * Shows a searchable list and map of mosques, or the detail view of one mosque when a matching id
 * is selected. The list collects mosques from MosqueViewModel, filters them by name and reports
 * taps through onMosqueSelected. The caller then passes that id back as selectedMosqueId. The
 * detail view reads times, photo and pin from the Mosque and asks the view model for the pin's
 * address. It routes save and confirm to toggleSaved and confirmMosque. Directions, sharing and
 * dialling all go through a local launch helper that turns a failed start into an on-screen
 * message.
 */
package com.ixvaria.ui.screens

import android.content.Intent
import android.net.Uri
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.filled.Map
import androidx.compose.material.icons.filled.Phone
import androidx.compose.material.icons.filled.Refresh
import androidx.compose.material.icons.filled.Search
import androidx.compose.material.icons.filled.Share
import androidx.compose.material.icons.filled.Star
import androidx.compose.material.icons.filled.StarBorder
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.Divider
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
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
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.hilt.navigation.compose.hiltViewModel
import coil.compose.AsyncImage
import com.ixvaria.data.model.Mosque
import com.ixvaria.utils.PrayerTimeOcrParser

@Composable
fun FindJamaatScreen(
    viewModel: MosqueViewModel = hiltViewModel(),
    selectedMosqueId: Long?,
    onMosqueSelected: (Long) -> Unit,
    onBack: () -> Unit
) {
    val mosques by viewModel.mosques.collectAsState()
    // The lookup runs against the collected list, so a null id, or an id no longer in the list,
    // falls through to the search view on the next recomposition.
    val selected = mosques.firstOrNull { it.id == selectedMosqueId }
    // Keyed on Unit, so refreshLocation runs once when this screen enters composition. It sits
    // above the early return, so it also runs when the detail view is the first thing shown.
    LaunchedEffect(Unit) { viewModel.refreshLocation() }
    if (selected != null) {
        MosqueDetailScreen(selected, viewModel, onBack, { viewModel.toggleSaved(it) }, { viewModel.confirmMosque(it) })
        // The query state is remembered only on the list path below, so it is dropped while the
        // detail view shows. The search box starts empty again on return.
        return
    }
    var query by remember { mutableStateOf("") }
    // An empty query matches every name, so all mosques show; for example, "noor" matches "Masjid
    // An-Noor". The map receives the same filtered list as the rows.
    val visible = mosques.filter { it.name.contains(query, ignoreCase = true) }
    Column(Modifier.fillMaxSize().statusBarsPadding()) {
        Text("Find Jamaat", style = MaterialTheme.typography.headlineSmall, modifier = Modifier.padding(16.dp))
        MosqueMap(modifier = Modifier.fillMaxWidth().height(240.dp), mosques = visible, onMosqueSelected = onMosqueSelected)
        OutlinedTextField(value = query, onValueChange = { query = it }, label = { Text("Search by name") }, leadingIcon = { Icon(Icons.Default.Search, null) }, modifier = Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 8.dp), singleLine = true)
        // Tells an empty source list apart from a filter with no hits.
        if (visible.isEmpty()) Text(if (mosques.isEmpty()) "No mosques saved yet" else "No matching mosques", modifier = Modifier.padding(16.dp))
        LazyColumn(Modifier.weight(1f), contentPadding = PaddingValues(bottom = 16.dp)) {
            // Rows are keyed by id so they keep their identity as the filter changes; LazyColumn
            // requires these keys to be unique.
            items(visible, key = { it.id }) { mosque -> MosqueListItem(mosque, onMosqueSelected) }
        }
    }
}

@Composable
private fun MosqueDetailScreen(
    mosque: Mosque,
    viewModel: MosqueViewModel,
    onBack: () -> Unit,
    onSave: (Long) -> Unit,
    onConfirm: (Long) -> Unit
) {
    val context = LocalContext.current
    var showConfirm by remember { mutableStateOf(false) }
    var actionError by remember { mutableStateOf<String?>(null) }
    // Shared view-model state; null shows the placeholder text until describePin produces an
    // address.
    val address by viewModel.pinAddress.collectAsState()
    // Keyed on mosque.id, so the address lookup reruns for a different mosque but not when only
    // its times or saved flag change.
    LaunchedEffect(mosque.id) { viewModel.describePin(mosque.latitude, mosque.longitude) }
    // Starts the intent, showing an error when no app can handle it.
    fun launch(intent: Intent) {
        // The message is never cleared by a later successful launch; it stays until this view
        // leaves composition.
        try { context.startActivity(intent) } catch (_: Exception) { actionError = "No app is available for this action." }
    }
    // Used only in the share text; the directions button builds its own walking-route URL.
    val mapLink = "https://www.google.com/maps/search/?api=1&query=${mosque.latitude},${mosque.longitude}"
    Column(Modifier.fillMaxSize().statusBarsPadding().verticalScroll(rememberScrollState()).padding(16.dp), verticalArrangement = Arrangement.spacedBy(12.dp)) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            IconButton(onClick = onBack) { Icon(Icons.AutoMirrored.Default.ArrowBack, "Back") }
            Text(mosque.name, style = MaterialTheme.typography.titleLarge, modifier = Modifier.weight(1f))
            // The icon follows mosque.isSaved from the collected list, so it flips only after the
            // view model emits the updated mosque.
            IconButton(onClick = { onSave(mosque.id) }) { Icon(if (mosque.isSaved) Icons.Default.Star else Icons.Default.StarBorder, if (mosque.isSaved) "Unsave" else "Save") }
        }
        Text("Jamaat times", style = MaterialTheme.typography.titleMedium)
        // The order and set of rows come from PrayerTimeOcrParser.prayerNames; a blank time shows
        // "Not entered".
        PrayerTimeOcrParser.prayerNames.forEach { prayer -> Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceBetween, verticalAlignment = Alignment.Top) { Text(prayer); Text(mosque.getJamaatByName(prayer).ifBlank { "Not entered" }) }; Divider() }
        Text("Last checked: ${mosque.lastUpdated}", style = MaterialTheme.typography.bodySmall)
        // With no photoUri, no image is drawn; the stored string is parsed back into a Uri for
        // Coil.
        mosque.photoUri?.let { AsyncImage(model = Uri.parse(it), contentDescription = "Saved timetable photo", contentScale = ContentScale.Fit, modifier = Modifier.fillMaxWidth().height(360.dp)) }
        MosqueMap(Modifier.fillMaxWidth().height(250.dp), pin = mosque.latitude to mosque.longitude)
        Text(address ?: "Finding the address...", style = MaterialTheme.typography.bodySmall)
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top) {
            OutlinedButton({ launch(Intent(Intent.ACTION_VIEW, Uri.parse("https://www.google.com/maps/dir/?api=1&destination=${mosque.latitude},${mosque.longitude}&travelmode=walking"))) }, Modifier.weight(1f)) { Icon(Icons.Default.Map, null); Text("Google Maps") }
            // The text is the name, then one "Fajr: 05:30"-style line for each non-blank time
            // only, then the last-checked line and the map link. It is sent through a chooser so
            // the user picks the app.
            OutlinedButton({ val text = buildString { append(mosque.name).append('\n'); PrayerTimeOcrParser.prayerNames.forEach { p -> mosque.getJamaatByName(p).takeIf { it.isNotBlank() }?.let { append("$p: $it\n") } }; append("Last checked: ${mosque.lastUpdated}\n"); append(mapLink) }; launch(Intent.createChooser(Intent(Intent.ACTION_SEND).apply { type = "text/plain"; putExtra(Intent.EXTRA_TEXT, text) }, "Share mosque")) }, Modifier.weight(1f)) { Icon(Icons.Default.Share, null); Text("Share") }
        }
        // The button appears only for a non-null, non-blank phone. ACTION_DIAL opens the dialer
        // with the number filled in but does not place the call.
        mosque.phone?.takeIf { it.isNotBlank() }?.let { phone -> OutlinedButton({ launch(Intent(Intent.ACTION_DIAL, Uri.fromParts("tel", phone, null))) }) { Icon(Icons.Default.Phone, null); Text("Call mosque") } }
        actionError?.let { Text(it, color = MaterialTheme.colorScheme.error) }
        Button({ showConfirm = true }, Modifier.fillMaxWidth()) { Icon(Icons.Default.Refresh, null); Text("I confirm these jamaat times are correct now") }
        Text("Saved on this phone", style = MaterialTheme.typography.bodySmall)
    }
    // The dialog is drawn outside the scrolling Column. Confirm calls onConfirm with the id before
    // closing, while Cancel and an outside tap only close it.
    if (showConfirm) AlertDialog(onDismissRequest = { showConfirm = false }, confirmButton = { TextButton({ onConfirm(mosque.id); showConfirm = false }) { Text("Confirm") } }, dismissButton = { TextButton({ showConfirm = false }) { Text("Cancel") } }, title = { Text("Confirm jamaat times") }, text = { Text("I have checked the timetable and its times are correct now.") })
}
