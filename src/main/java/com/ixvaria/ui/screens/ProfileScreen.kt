/*
 * Profile screen driven by ProfileViewModel.profileState. NotRegistered shows a name and phone
 * form; Registered shows the stored counts and streaks with a log-out button. Under either,
 * PrayerSettings edits the "prayer_settings" SharedPreferences directly, without the view model.
 * Each choice is written at once, so HomeViewModel sees it at its next refresh.
 */
package com.ixvaria.ui.screens

import android.content.Context
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.selection.selectable
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.Divider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.RadioButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import androidx.hilt.navigation.compose.hiltViewModel
import com.ixvaria.data.repository.ProfileState
import com.ixvaria.utils.PrayerUtils

@Composable
fun ProfileScreen(viewModel: ProfileViewModel = hiltViewModel()) {
    val profile by viewModel.profileState.collectAsState()
    Column(
        Modifier.fillMaxSize().statusBarsPadding().verticalScroll(rememberScrollState()).padding(16.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp)
    ) {
        Text("Profile", style = MaterialTheme.typography.headlineSmall)
        // Capturing the value in state lets the Registered branch smart-cast to read its fields.
        when (val state = profile) {
            ProfileState.NotRegistered -> {
                // The typed text survives rotation, but it resets once the state leaves
                // NotRegistered and this branch leaves composition.
                var name by rememberSaveable { mutableStateOf("") }
                var phone by rememberSaveable { mutableStateOf("") }
                Text("Register to keep count of the mosques you add and the times you verify.")
                OutlinedTextField(name, { name = it }, Modifier.fillMaxWidth(), label = { Text("Name") }, singleLine = true)
                OutlinedTextField(
                    phone, { phone = it }, Modifier.fillMaxWidth(), label = { Text("Phone") }, singleLine = true,
                    keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Phone)
                )
                // The raw field text goes to register; nothing is trimmed or checked here.
                Button(onClick = { viewModel.register(name, phone) }, modifier = Modifier.fillMaxWidth()) { Text("Register") }
            }
            is ProfileState.Registered -> {
                Text(state.name, style = MaterialTheme.typography.titleLarge)
                Text(state.phone)
                ProfileCount("Mosques added", state.mosquesAdded.toString())
                ProfileCount("Timings verified", state.timingsVerified.toString())
                ProfileCount("Current streak", "${state.currentStreak} days")
                ProfileCount("Longest streak", "${state.longestStreak} days")
                // A blank date shows "None yet".
                ProfileCount("Last contribution", state.lastContributionDate.ifBlank { "None yet" })
                OutlinedButton(onClick = { viewModel.logout() }, modifier = Modifier.fillMaxWidth()) { Text("Log out") }
            }
        }
        Divider()
        PrayerSettings()
    }
}

@Composable
private fun ProfileCount(label: String, value: String) {
    Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceBetween) { Text(label); Text(value) }
}

/** The settings that HomeViewModel reads from "prayer_settings" at each refresh. */
@Composable
private fun PrayerSettings() {
    // The file name and the keys below must match what HomeViewModel reads.
    val prefs = LocalContext.current.getSharedPreferences("prayer_settings", Context.MODE_PRIVATE)
    // The defaults are method 1, school 1 and format "12" when nothing is stored. Stored values
    // are read once, when the composable enters composition.
    var method by remember { mutableIntStateOf(prefs.getInt("method", 1)) }
    var school by remember { mutableIntStateOf(prefs.getInt("school", 1)) }
    var format by remember { mutableStateOf(prefs.getString("format", "12") ?: "12") }
    Text("Prayer settings", style = MaterialTheme.typography.titleMedium)
    Text("Calculation method", style = MaterialTheme.typography.labelLarge)
    // Each tap updates the local state so the radio moves at once. It also writes through apply,
    // which stores the value without blocking the UI.
    PrayerUtils.CALCULATION_METHODS.forEach { (key, label) ->
        SettingChoice(label, method == key) { method = key; prefs.edit().putInt("method", key).apply() }
    }
    Text("School (Asr)", style = MaterialTheme.typography.labelLarge)
    PrayerUtils.MADHABS.forEach { (key, label) ->
        SettingChoice(label, school == key) { school = key; prefs.edit().putInt("school", key).apply() }
    }
    Text("Time format", style = MaterialTheme.typography.labelLarge)
    // Stored as the string "12" or "24".
    listOf("12" to "12-hour", "24" to "24-hour").forEach { (key, label) ->
        SettingChoice(label, format == key) { format = key; prefs.edit().putString("format", key).apply() }
    }
}

@Composable
private fun SettingChoice(label: String, selected: Boolean, onSelect: () -> Unit) {
    // The whole row is one selectable control. The RadioButton gets a null onClick so the row
    // handles the tap.
    Row(Modifier.fillMaxWidth().selectable(selected, onClick = onSelect), verticalAlignment = Alignment.CenterVertically) {
        RadioButton(selected = selected, onClick = null)
        Text(label)
    }
}
