/*
 * A Hijri date with every part nullable; the month is a nested HijriMonth.
 */
package com.ixvaria.data.model

data class HijriDate(
    val date: String?,
    val day: String?,
    val month: HijriMonth?,
    val year: String?,
)
