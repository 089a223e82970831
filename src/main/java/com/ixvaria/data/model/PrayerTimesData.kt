package com.ixvaria.data.model

/**
 * One day's prayer times as 24-hour "HH:mm" strings, with the dates shown beside them and the
 * source that produced them.
 */
data class PrayerTimesData(
    val fajr: String,
    val sunrise: String,
    val dhuhr: String,
    val asr: String,
    val maghrib: String,
    val isha: String,
    val imsak: String,
    val gregorianDate: String,
    val hijriDate: String,
    val hijriMonth: Int,
    val hijriMonthName: String,
    val source: String
)
