/*
 * Room database at schema version 1 holding Mosque rows, exposing MosqueDao, which Room
 * implements.
 */
package com.ixvaria.data.repository

import androidx.room.Database
import androidx.room.RoomDatabase
import com.ixvaria.data.model.Mosque

@Database(entities = [Mosque::class], version = 1, exportSchema = false)
abstract class IxvaRiaDatabase : RoomDatabase() {
    abstract fun mosqueDao(): MosqueDao
}
