/*
 * Holds a position as latitude and longitude plus a Float accuracy.
 */
package com.ixvaria.data.repository

data class LocationFix(
    val latitude: Double,
    val longitude: Double,
    val accuracy: Float
)
