/*
 * Supplies one hadith per calendar day, chosen from a bundled JSON asset by the day's epoch
 * number. getTodayHadith first checks a preferences cache keyed by date. On a miss it downloads
 * English, Arabic and Urdu text for the chosen number and caches the result. Any failure other
 * than cancellation returns the bundled entry instead.
 */
package com.ixvaria.data.repository

import android.content.Context
import com.google.gson.Gson
import com.google.gson.JsonParser
import com.ixvaria.data.model.Hadith
import dagger.hilt.android.qualifiers.ApplicationContext
import java.time.LocalDate
import java.util.concurrent.CancellationException
import java.util.concurrent.TimeUnit
import javax.inject.Inject
import javax.inject.Singleton
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.OkHttpClient
import okhttp3.Request

@Singleton
class HadithRepository @Inject constructor(
    @ApplicationContext private val context: Context
) {
    private val client = OkHttpClient.Builder().callTimeout(8, TimeUnit.SECONDS).build()
    private val gson = Gson()
    private val prefs = context.getSharedPreferences("daily_hadith", Context.MODE_PRIVATE)
    /**
     * Parsed once, on first use, into pairs of each item's number and the item mapped to Hadith.
     */
    private val bundled by lazy {
        context.assets.open("daily_hadiths.json").bufferedReader().use {
            JsonParser.parseReader(it).asJsonArray.map { item ->
                val obj = item.asJsonObject
                obj.get("number").asInt to gson.fromJson(obj, Hadith::class.java)
            }
        }
    }

    suspend fun getBundledHadith(): Hadith = withContext(Dispatchers.IO) {
        // floorMod keeps the index in range and wraps it daily: with 30 entries, epoch day 19000
        // gives index 10. An empty asset divides by zero here.
        val index = Math.floorMod(LocalDate.now().toEpochDay(), bundled.size.toLong()).toInt()
        bundled[index].second
    }

    suspend fun getTodayHadith(): Hadith = withContext(Dispatchers.IO) {
        val today = LocalDate.now()
        val index = Math.floorMod(today.toEpochDay(), bundled.size.toLong()).toInt()
        val (number, fallback) = bundled[index]
        try {
            // A cache hit for today returns with no network call.
            prefs.getString(today.toString(), null)?.let { return@withContext gson.fromJson(it, Hadith::class.java) }
            // The three fetches run one after another, each limited by the 8-second call timeout.
            // Any failure discards them all.
            val result = fallback.copy(
                text = fetchText(number, "eng"),
                arabic = fetchText(number, "ara"),
                urdu = fetchText(number, "urd")
            )
            // Only today's entry is kept in the cache
            prefs.edit().clear().putString(today.toString(), gson.toJson(result)).apply()
            result
        } catch (e: CancellationException) {
            // Rethrown so that coroutine cancellation is not swallowed by the generic catch.
            throw e
        } catch (e: Exception) {
            fallback
        }
    }

    private fun fetchText(number: Int, language: String): String {
        // The service's address is the system property ixvaria.hadith.url, by default the public one.
        val base = System.getProperty("ixvaria.hadith.url", "https://cdn.jsdelivr.net/gh/fawazahmed0/hadith-api@1/")
        val url = "${base}editions/$language-bukhari/$number.json"
        client.newCall(Request.Builder().url(url).build()).execute().use { response ->
            check(response.isSuccessful)
            val body = requireNotNull(response.body)
            val hadith = JsonParser.parseString(body.string()).asJsonObject["hadiths"]
                .asJsonArray.first { it.asJsonObject["hadithnumber"].asInt == number }.asJsonObject
            val text = hadith["text"].asString
            // Blank text counts as a failure, so the bundled entry is shown instead.
            check(!text.isBlank())
            return text
        }
    }
}
