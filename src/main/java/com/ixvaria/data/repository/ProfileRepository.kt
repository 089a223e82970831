/*
 * Keeps one user profile in a Preferences DataStore and exposes it as a flow of ProfileState.
 * register writes every field and sets the registered flag, logout removes them, and the increment
 * methods update counters. Each change happens inside one edit, so the read, the computation and
 * the write commit together. profileFlow emits again after each committed edit, so observers see
 * updates without polling.
 */
package com.ixvaria.data.repository

import android.content.Context
import androidx.datastore.core.DataStore
import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.core.edit
import androidx.datastore.preferences.core.intPreferencesKey
import androidx.datastore.preferences.core.stringPreferencesKey
import androidx.datastore.preferences.preferencesDataStore
import dagger.hilt.android.qualifiers.ApplicationContext
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import javax.inject.Inject
import javax.inject.Singleton
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.map

/**
 * The delegate gives a single DataStore for the "user_profile" file per process, and every access
 * through the context goes to that instance.
 */
private val Context.profileDataStore: DataStore<Preferences> by preferencesDataStore(name = "user_profile")

@Singleton
class ProfileRepository @Inject constructor(
    @ApplicationContext private val context: Context
) {
    private val dataStore = context.profileDataStore

    private object Keys {
        val NAME                   = stringPreferencesKey("name")
        val PHONE                  = stringPreferencesKey("phone")
        val REGISTERED             = stringPreferencesKey("registered")
        val MOSQUES_ADDED          = intPreferencesKey("mosques_added")
        val TIMINGS_VERIFIED       = intPreferencesKey("timings_verified")
        val STREAK                 = intPreferencesKey("streak")
        val LONGEST_STREAK         = intPreferencesKey("longest_streak")
        val LAST_CONTRIBUTION_DATE = stringPreferencesKey("last_contribution_date")
    }

    // Registration depends only on REGISTERED being exactly "1". When it is absent or any other
    // value, NotRegistered is emitted even if a name or counters are stored. Missing fields fall
    // back to "" or 0.
    val profileFlow: Flow<ProfileState> = dataStore.data.map { prefs ->
        val isRegistered = prefs[Keys.REGISTERED] == "1"
        if (!isRegistered) {
            ProfileState.NotRegistered
        } else {
            ProfileState.Registered(
                name               = prefs[Keys.NAME] ?: "",
                phone              = prefs[Keys.PHONE] ?: "",
                mosquesAdded       = prefs[Keys.MOSQUES_ADDED] ?: 0,
                timingsVerified    = prefs[Keys.TIMINGS_VERIFIED] ?: 0,
                currentStreak      = prefs[Keys.STREAK] ?: 0,
                longestStreak      = prefs[Keys.LONGEST_STREAK] ?: 0,
                lastContributionDate = prefs[Keys.LAST_CONTRIBUTION_DATE] ?: ""
            )
        }
    }

    // All counters and the last contribution date are reset, so calling this on an existing
    // profile wipes its earlier stats.
    suspend fun register(name: String, phone: String) {
        dataStore.edit { prefs ->
            prefs[Keys.NAME]        = name.trim()
            prefs[Keys.PHONE]       = phone.trim()
            prefs[Keys.REGISTERED]  = "1"
            prefs[Keys.MOSQUES_ADDED]    = 0
            prefs[Keys.TIMINGS_VERIFIED] = 0
            prefs[Keys.STREAK]           = 0
            prefs[Keys.LONGEST_STREAK]   = 0
            prefs[Keys.LAST_CONTRIBUTION_DATE] = ""
        }
    }

    // Removing REGISTERED alone would make profileFlow emit NotRegistered. The other removals also
    // drop the stored values.
    suspend fun logout() {
        dataStore.edit { prefs ->
            prefs.remove(Keys.NAME)
            prefs.remove(Keys.PHONE)
            prefs.remove(Keys.REGISTERED)
            prefs.remove(Keys.MOSQUES_ADDED)
            prefs.remove(Keys.TIMINGS_VERIFIED)
            prefs.remove(Keys.STREAK)
            prefs.remove(Keys.LONGEST_STREAK)
            prefs.remove(Keys.LAST_CONTRIBUTION_DATE)
        }
    }

    /** Increments the mosques-added count and updates the daily contribution streak. */
    suspend fun incrementMosquesAdded() {
        dataStore.edit { prefs ->
            prefs[Keys.MOSQUES_ADDED] = (prefs[Keys.MOSQUES_ADDED] ?: 0) + 1
            // Also update streak
            val today     = SimpleDateFormat("yyyy-MM-dd", Locale.US).format(Date())
            // Yesterday is the current instant minus 24 hours, formatted in the device's default
            // time zone, the same as today.
            val yesterday = SimpleDateFormat("yyyy-MM-dd", Locale.US)
                .format(Date(System.currentTimeMillis() - 86_400_000L))
            val last = prefs[Keys.LAST_CONTRIBUTION_DATE] ?: ""
            val currentStreak = prefs[Keys.STREAK] ?: 0
            val longestStreak = prefs[Keys.LONGEST_STREAK] ?: 0
            // If the last contribution was yesterday, a streak of 3 becomes 4. If it was already
            // today, it stays 3. If it is older or empty, as after register, it restarts at 1.
            val newStreak = when {
                last == yesterday -> currentStreak + 1
                last == today     -> currentStreak
                else              -> 1
            }
            prefs[Keys.LAST_CONTRIBUTION_DATE] = today
            prefs[Keys.STREAK]                 = newStreak
            // The longest streak never decreases.
            prefs[Keys.LONGEST_STREAK]         = maxOf(longestStreak, newStreak)
        }
    }

    /** Increments the timings-verified count. */
    suspend fun incrementTimingsVerified() {
        // Unlike incrementMosquesAdded, this leaves the streak and the last contribution date
        // unchanged.
        dataStore.edit { prefs ->
            prefs[Keys.TIMINGS_VERIFIED] = (prefs[Keys.TIMINGS_VERIFIED] ?: 0) + 1
        }
    }
}
