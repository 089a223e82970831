/*
 * Stand-in for the AlAdhan prayer-times service (api.aladhan.com, v1 timings by coordinates),
 * which can't be reached here. It answers GET /v1/timings/{dd-MM-yyyy}?latitude=&longitude=
 * &method=&school= the way PrayerRepository reads it, computing the times with the adhan library
 * (method codes 1 to 5 mapped as OfflinePrayerCalculator maps them, school 1 Hanafi) in this
 * machine's time zone, and the Hijri date with java.time's Hijrah calendar. A bad request gets
 * code 400.
 */
package com.ixvaria.stubs

import com.batoulapps.adhan.CalculationMethod
import com.batoulapps.adhan.Coordinates
import com.batoulapps.adhan.Madhab
import com.batoulapps.adhan.PrayerTimes
import com.batoulapps.adhan.data.DateComponents
import com.google.gson.Gson
import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.text.SimpleDateFormat
import java.time.LocalDate
import java.time.chrono.HijrahDate
import java.time.format.DateTimeFormatter
import java.time.temporal.ChronoField
import java.util.Date
import java.util.Locale

object AlAdhanStub {
    private val months = listOf("Muharram", "Safar", "Rabi al-Awwal", "Rabi al-Thani", "Jumada al-Ula",
        "Jumada al-Akhirah", "Rajab", "Sha'ban", "Ramadan", "Shawwal", "Dhu al-Qa'dah", "Dhu al-Hijjah")
    private val gson = Gson()

    /** Starts the service on this machine; port 0 takes a free port. Its base URL is "http://127.0.0.1:<port>/". */
    fun start(port: Int = 0): HttpServer =
        HttpServer.create(InetSocketAddress("127.0.0.1", port), 0).apply {
            createContext("/v1/timings/") { exchange -> exchange.use { respond(it) } }
            start()
        }

    private fun respond(exchange: HttpExchange) {
        val answer = runCatching { timings(exchange) }.getOrElse { error ->
            mapOf("code" to 400, "status" to "Bad Request", "data" to (error.message ?: "Bad request"))
        }
        val body = gson.toJson(answer).toByteArray()
        exchange.responseHeaders.add("Content-Type", "application/json")
        exchange.sendResponseHeaders(answer["code"] as Int, body.size.toLong())
        exchange.responseBody.write(body)
    }

    private fun timings(exchange: HttpExchange): Map<String, Any> {
        val query = exchange.requestURI.rawQuery.orEmpty().split('&').filter { '=' in it }
            .associate { it.substringBefore('=') to URLDecoder.decode(it.substringAfter('='), "UTF-8") }
        val date = LocalDate.parse(exchange.requestURI.path.substringAfterLast('/'), DateTimeFormatter.ofPattern("dd-MM-yyyy"))
        val latitude = requireNotNull(query["latitude"]?.toDoubleOrNull()) { "latitude is required" }
        val longitude = requireNotNull(query["longitude"]?.toDoubleOrNull()) { "longitude is required" }
        require(latitude in -90.0..90.0 && longitude in -180.0..180.0) { "coordinates out of range" }
        // Codes outside 1 to 5 get 400 here, while the public AlAdhan service accepts many more
        // method codes.
        val params = when (query["method"]?.toIntOrNull() ?: 1) {
            1 -> CalculationMethod.KARACHI
            2 -> CalculationMethod.NORTH_AMERICA
            3 -> CalculationMethod.MUSLIM_WORLD_LEAGUE
            4 -> CalculationMethod.UMM_AL_QURA
            5 -> CalculationMethod.EGYPTIAN
            else -> throw IllegalArgumentException("method must be 1 to 5")
        }.parameters.apply { madhab = if (query["school"] == "1") Madhab.HANAFI else Madhab.SHAFI }
        val times = PrayerTimes(Coordinates(latitude, longitude), DateComponents(date.year, date.monthValue, date.dayOfMonth), params)
        val clock = SimpleDateFormat("HH:mm", Locale.US)
        fun time(value: Date?) = clock.format(requireNotNull(value) { "no time at this latitude" })
        val hijri = HijrahDate.from(date)
        val month = hijri.get(ChronoField.MONTH_OF_YEAR)
        val day = hijri.get(ChronoField.DAY_OF_MONTH)
        val year = hijri.get(ChronoField.YEAR)
        // Only these seven timings and the Hijri date are returned; the public service also sends
        // Sunset, Midnight and the night thirds, a Gregorian date and a meta block.
        return mapOf(
            "code" to 200,
            "status" to "OK",
            "data" to mapOf(
                "timings" to mapOf(
                    "Fajr" to time(times.fajr), "Sunrise" to time(times.sunrise), "Dhuhr" to time(times.dhuhr),
                    "Asr" to time(times.asr), "Maghrib" to time(times.maghrib), "Isha" to time(times.isha),
                    "Imsak" to time(Date(times.fajr.time - 10 * 60_000))
                ),
                "date" to mapOf(
                    "hijri" to mapOf(
                        "date" to "%02d-%02d-%d".format(day, month, year),
                        "day" to day.toString(),
                        "month" to mapOf("number" to month, "en" to months[month - 1]),
                        "year" to year.toString()
                    )
                )
            )
        )
    }

    private inline fun HttpExchange.use(block: (HttpExchange) -> Unit) = try { block(this) } finally { close() }
}
