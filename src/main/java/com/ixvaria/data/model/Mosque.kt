/*
 * Describes a mosque stored in Room: its location, jamaat times kept as strings, its verification
 * state and whether the user saved it.
 */
package com.ixvaria.data.model

import androidx.room.ColumnInfo
import androidx.room.Entity
import androidx.room.PrimaryKey

/**
 * An id of 0 lets Room generate the key; confirmations and isSaved are stored in the columns
 * confirmedCount and isSavedByUser.
 */
@Entity(tableName = "mosques")
data class Mosque(
    @PrimaryKey(autoGenerate = true) val id: Long = 0,
    val name: String = "",
    val latitude: Double = 0.0,
    val longitude: Double = 0.0,
    val distance: String = "",
    val fajrJamaat: String = "",
    val dhuhrJamaat: String = "",
    val asrJamaat: String = "",
    val maghribJamaat: String = "",
    val ishaJamaat: String = "",
    val jumuahTime: String = "",
    val verified: Boolean = false,
    @ColumnInfo(name = "confirmedCount") val confirmations: Int = 0,
    val lastUpdated: String = "",
    val phone: String? = null,
    val hasPhoto: Boolean = false,
    val photoUri: String? = null,
    val submittedBy: String = "anonymous",
    @ColumnInfo(name = "isSavedByUser") val isSaved: Boolean = false,
    val createdAt: Long = System.currentTimeMillis(),
) {
    /**
     * Matching is case-sensitive; "Jummah" returns jumuahTime, and any unknown name gives an empty
     * string.
     */
    fun getJamaatByName(name: String): String = when (name) {
        "Fajr" -> fajrJamaat
        "Dhuhr" -> dhuhrJamaat
        "Asr" -> asrJamaat
        "Maghrib" -> maghribJamaat
        "Isha" -> ishaJamaat
        "Jummah" -> jumuahTime
        else -> ""
    }
}
