/*
 * Fetches today's prayer times for a coordinate from the AlAdhan API on the IO dispatcher, checks
 * every time field and caches the result in SharedPreferences. If the request or any check fails,
 * it falls back first to the cached entry for the same day, place, method, school and time zone,
 * then to OfflinePrayerCalculator. The source field tells the caller which of the three paths
 * produced the data.
 */
package com.ixvaria.data.repository

import android.content.Context
import com.google.gson.Gson
import com.ixvaria.data.api.AlAdhanApi
import com.ixvaria.data.model.PrayerTimesData
import dagger.hilt.android.qualifiers.ApplicationContext
import java.time.LocalDate
import java.time.format.DateTimeFormatter
import java.util.Locale
import java.util.TimeZone
import java.util.concurrent.CancellationException
import javax.inject.Inject
import javax.inject.Singleton
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

@Singleton
class PrayerRepository @Inject constructor(
    private val api: AlAdhanApi,
    @ApplicationContext context: Context
) {
    /**
     * Holds at most one entry, because each successful fetch clears the file before writing.
     */
    private val cache = context.getSharedPreferences("daily_prayers", Context.MODE_PRIVATE)
    private val gson = Gson()

    suspend fun getPrayerTimes(lat: Double, lng: Double, method: Int = 1, school: Int = 1): Result<PrayerTimesData> =
        withContext(Dispatchers.IO) {
            val today = LocalDate.now()
            // Rounds to four decimals so tiny GPS jitter still hits the same key; 21.42251,
            // 39.82617 becomes 21.4225:39.8262.
            val location = "%.4f:%.4f".format(Locale.US, lat, lng)
            // Date and time zone in the key make another day's or another zone's entry miss, so
            // the cache fallback only serves today's times.
            val key = "${today}:$location:$method:$school:${TimeZone.getDefault().id}"

            try {
                val response = api.getTimingsByCoordinates(today.format(DateTimeFormatter.ofPattern("dd-MM-yyyy")), lat, lng, method, school)
                
                // A non-200 code throws here and lands in the fallback branch below.
                require(response.code == 200) { "Prayer service unavailable" }

                val timings = requireNotNull(response.data?.timings) { "No prayer times returned" }
                val hijri = response.data?.date?.hijri

                // Validate all times before returning - no defaults allowed
                fun timeOf(name: String) = timings[name]?.substringBefore(" ").orEmpty()
                    .also { require(it.matches(Regex("(?:[01][0-9]|2[0-3]):[0-5][0-9]"))) { "Invalid $name time" } }
                
                // timeOf keeps the text before the first space ("05:12 (+03)" gives "05:12"); a
                // missing key becomes an empty string that fails the HH:mm check, so one bad field
                // sends the whole call to the fallback, while missing Hijri data only yields month
                // 0 and empty names.
                val data = PrayerTimesData(
                    fajr = timeOf("Fajr"),
                    sunrise = timeOf("Sunrise"),
                    dhuhr = timeOf("Dhuhr"),
                    asr = timeOf("Asr"),
                    maghrib = timeOf("Maghrib"),
                    isha = timeOf("Isha"),
                    imsak = timeOf("Imsak"),
                    gregorianDate = today.format(DateTimeFormatter.ofPattern("d MMMM yyyy", Locale.US)),
                    hijriDate = listOfNotNull(hijri?.day, hijri?.month?.en, hijri?.year).joinToString(" "),
                    hijriMonth = hijri?.month?.number ?: 0,
                    hijriMonthName = hijri?.month?.en.orEmpty(),
                    source = "AlAdhan"
                )
                // clear() drops entries for older days or other places before storing; apply()
                // writes to disk asynchronously.
                cache.edit().clear().putString(key, gson.toJson(data)).apply()
                Result.success(data)
            } catch (e: CancellationException) {
                // Rethrown so coroutine cancellation is not mistaken for a network failure and
                // answered from cache.
                throw e
            } catch (e: Exception) {
                // Corrupt stored JSON is swallowed by runCatching and treated as no entry.
                val saved = runCatching { cache.getString(key, null)?.let { gson.fromJson(it, PrayerTimesData::class.java) } }.getOrNull()
                // If the offline calculator also throws (bad coordinates, unknown method, null
                // time), runCatching turns that into the failed Result returned.
                saved?.let { Result.success(it.copy(source = "Saved for today")) }
                    ?: runCatching { OfflinePrayerCalculator.calculate(lat, lng, today, method, school) }
            }
        }
}
