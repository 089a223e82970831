package com.ixvaria.data.repository

import androidx.room.RoomDatabase

/**
 * Abstract so that Room generates the concrete class and the DAO.
 */
abstract class IxvaRiaDatabase : RoomDatabase() {
    abstract fun mosqueDao(): MosqueDao
}
