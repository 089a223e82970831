/*
 * Home screen that shows HomeViewModel's state. That state covers the location label, the dates,
 * the calculation label, loading and error, a fallback notice, the prayer card, the hadith and
 * three navigation buttons. Three effects run beside the layout: a date-change refresh loop, a
 * one-time location permission request whose result triggers a refresh, and a one-second clock
 * tick. PrayerTimesCard gets that tick and recomputes the current prayer, the next prayer and the
 * progress from the five daily times through PrayerUtils.
 */
package com.ixvaria.ui.screens

import android.Manifest
import android.content.pm.PackageManager
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Add
import androidx.compose.material.icons.filled.LocationOn
import androidx.compose.material.icons.filled.Refresh
import androidx.compose.material.icons.filled.Star
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.core.content.ContextCompat
import androidx.hilt.navigation.compose.hiltViewModel
import com.ixvaria.data.model.PrayerTimesData
import com.ixvaria.ui.theme.IxvaRiaTheme
import com.ixvaria.utils.PrayerUtils
import kotlinx.coroutines.delay

/**
 * Navigation is left to the caller through the three callbacks. The view model defaults to the one
 * hiltViewModel supplies.
 */
@Composable
fun HomeScreen(
    onFindJamaatNearby: () -> Unit,
    onAddMasjid: () -> Unit,
    onOpenSaved: () -> Unit,
    viewModel: HomeViewModel = hiltViewModel()
) {
    // Every emission of uiState recomposes this screen with the new snapshot.
    val state by viewModel.uiState.collectAsState()
    val colors = IxvaRiaTheme.colors
    // Runs while Home shows: the first load, then a refresh whenever the date changes.
    LaunchedEffect(viewModel) { refreshOnDateChange(viewModel) }
    // Whatever the answer, Home loads again; a refusal leaves the error and its Refresh button.
    val locationPermissionLauncher = rememberLauncherForActivityResult(
        ActivityResultContracts.RequestMultiplePermissions()
    ) { viewModel.refresh() }
    val context = LocalContext.current
    // Asked once, at start, when neither location permission is granted.
    var askedForLocation by rememberSaveable { mutableStateOf(false) }
    LaunchedEffect(Unit) {
        // Fine and coarse are requested together; the check below treats either one as granted.
        val permissions = arrayOf(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION)
        if (!askedForLocation && permissions.none { ContextCompat.checkSelfPermission(context, it) == PackageManager.PERMISSION_GRANTED }) {
            // The flag is set before launching and survives recreation through rememberSaveable.
            // An effect that runs again after rotation therefore does not prompt a second time.
            askedForLocation = true
            locationPermissionLauncher.launch(permissions)
        }
    }
    val hadithLanguage = remember { CreateHadithLanguageState() }
    // Ticks once a second so the countdown and the progress stay current.
    var now by remember { mutableLongStateOf(System.currentTimeMillis()) }
    // The loop runs until this effect leaves composition; cancellation lands at delay.
    LaunchedEffect(Unit) {
        while (true) {
            delay(1_000)
            // Reads the wall clock each time instead of counting ticks, so a late tick adds no
            // drift.
            now = System.currentTimeMillis()
        }
    }

    // The padding comes after verticalScroll, so it belongs to the scrolled content.
    Column(
        Modifier.fillMaxSize().statusBarsPadding().verticalScroll(rememberScrollState()).padding(16.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp)
    ) {
        Text("Prayer Times", style = MaterialTheme.typography.headlineSmall, color = colors.accentGold)
        Row(verticalAlignment = Alignment.CenterVertically) {
            Icon(Icons.Default.LocationOn, null, tint = colors.accentGreenLight)
            Text(state.locationLabel, color = colors.textPrimary)
        }
        // Shown only once prayer times exist.
        state.prayerTimes?.let { Text("${it.gregorianDate} · ${it.hijriDate}", color = colors.textSecondary) }
        if (state.calculationLabel.isNotBlank()) {
            Text(state.calculationLabel, style = MaterialTheme.typography.bodySmall, color = colors.textSecondary)
        }
        // The spinner appears above whatever content is already there rather than replacing it.
        if (state.isLoading) CircularProgressIndicator(color = colors.accentGold)
        // An error does not hide the prayer times, which still render below when present.
        state.error?.let { error ->
            Text(error, color = MaterialTheme.colorScheme.error)
            Button(onClick = { viewModel.refresh() }) { Icon(Icons.Default.Refresh, null); Text("Refresh") }
        }
        state.prayerTimes?.let { times ->
            if (state.isFallback) {
                // Shown only when the state says the times did not come from AlAdhan; times.source
                // names where they came from.
                Text(
                    "AlAdhan is unreachable. Showing: ${times.source}",
                    modifier = Modifier.fillMaxWidth().clip(RoundedCornerShape(8.dp)).background(colors.bgCard).padding(8.dp),
                    color = colors.accentGold
                )
            }
            // Passing now changes the card's key on every tick.
            PrayerTimesCard(times, state.use24HourFormat, now)
        }
        state.hadith?.let { hadith ->
            Column(
                Modifier.fillMaxWidth().clip(RoundedCornerShape(12.dp)).background(colors.bgCard).padding(12.dp),
                verticalArrangement = Arrangement.spacedBy(8.dp)
            ) {
                Text("Hadith of the day", fontWeight = FontWeight.SemiBold, color = colors.accentGold)
                // End alignment places the Arabic text at the right side of the card.
                Text(hadith.arabic, modifier = Modifier.fillMaxWidth(), textAlign = TextAlign.End, color = colors.textPrimary)
                // Urdu shows only when chosen and present; English is the default.
                val urdu = hadithLanguage.intValue == 1 && hadith.urdu.isNotBlank()
                // Falls back to the English text when Urdu is chosen but blank.
                Text(if (urdu) hadith.urdu else hadith.text, color = colors.textPrimary)
                Text(hadith.source, style = MaterialTheme.typography.bodySmall, color = colors.textSecondary)
                Row {
                    // onClick is whatever SetHadithLanguageZero returns for hadithLanguage. The
                    // Urdu test above reads hadithLanguage.intValue == 1.
                    TextButton(onClick = SetHadithLanguageZero(hadithLanguage)) { Text("English") }
                    TextButton(onClick = SetHadithLanguageOne(hadithLanguage)) { Text("Urdu") }
                }
            }
        }
        // The callbacks are passed straight through; this screen does no navigation itself.
        Button(onClick = onFindJamaatNearby, modifier = Modifier.fillMaxWidth()) {
            Icon(Icons.Default.LocationOn, null); Text("Find jamaat nearby")
        }
        OutlinedButton(onClick = onAddMasjid, modifier = Modifier.fillMaxWidth()) {
            Icon(Icons.Default.Add, null); Text("Add a mosque (Sadqa)")
        }
        OutlinedButton(onClick = onOpenSaved, modifier = Modifier.fillMaxWidth()) {
            Icon(Icons.Default.Star, null); Text("Saved mosques")
        }
    }
}

/**
 * Keyed on [now], the once-a-second tick, so the card is drawn again on every tick and PrayerUtils
 * reads the clock again: the countdown, the progress and the current prayer follow it.
 */
@Composable
private fun PrayerTimesCard(times: PrayerTimesData, use24: Boolean, now: Long) = key(now) {
    val colors = IxvaRiaTheme.colors
    // Sunrise is left out, so indices 0 to 4 here must line up with DAILY_PRAYER_NAMES.
    val daily = listOf(times.fajr, times.dhuhr, times.asr, times.maghrib, times.isha)
    // Before Fajr the night's Isha is still the current prayer.
    val current = PrayerUtils.getCurrentPrayerIndex(daily).let { if (it < 0) 4 else it }
    // Destructures the next prayer's name, the countdown text and whether that prayer falls
    // tomorrow.
    val (nextName, countdown, tomorrow) = PrayerUtils.getCountdownToNext(daily)
    // Measures progress from the current prayer's start to its end time. Example: before Fajr,
    // current is 4, so it starts at Isha (daily[4]).
    val progress = PrayerUtils.getPrayerProgress(daily[current], PrayerUtils.getEndTime(daily, current, times.sunrise))
    Column(
        Modifier.fillMaxWidth().clip(RoundedCornerShape(12.dp)).background(colors.bgSecondary).padding(12.dp),
        verticalArrangement = Arrangement.spacedBy(6.dp)
    ) {
        // Safe to index because a negative current index was mapped to 4 above.
        Text("Now: ${PrayerUtils.DAILY_PRAYER_NAMES[current]}", fontWeight = FontWeight.SemiBold, color = colors.accentGold)
        // The lambda form lets the indicator read progress when it draws.
        LinearProgressIndicator(progress = { progress }, modifier = Modifier.fillMaxWidth(), color = colors.accentGold)
        Text("Next: $nextName${if (tomorrow) " (tomorrow)" else ""} in $countdown", color = colors.textPrimary)
        listOf(
            "Fajr" to times.fajr, "Sunrise" to times.sunrise, "Dhuhr" to times.dhuhr,
            "Asr" to times.asr, "Maghrib" to times.maghrib, "Isha" to times.isha
        ).forEach { (name, time) ->
            val isCurrent = name == PrayerUtils.DAILY_PRAYER_NAMES[current]
            // Highlighting matches by name, so the labels above must be spelled exactly as in
            // DAILY_PRAYER_NAMES.
            Row(
                Modifier.fillMaxWidth().clip(RoundedCornerShape(6.dp))
                    .background(if (isCurrent) colors.accentGreen else colors.bgSecondary).padding(6.dp),
                horizontalArrangement = Arrangement.SpaceBetween
            ) {
                Text(name, color = colors.textPrimary, fontWeight = if (isCurrent) FontWeight.Bold else FontWeight.Normal)
                // The use24 flag chooses the display; the stored values are 24-hour "HH:mm".
                Text(PrayerUtils.formatTime12(time, use24), color = colors.textPrimary)
            }
        }
    }
}
