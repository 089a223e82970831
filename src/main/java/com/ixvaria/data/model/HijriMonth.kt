/*
 * A Hijri month's number with its English and Arabic names, each nullable.
 */
package com.ixvaria.data.model

data class HijriMonth(
    val number: Int?,
    val en: String?,
    val ar: String?,
)
