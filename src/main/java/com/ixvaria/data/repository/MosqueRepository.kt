/*
 * Injected singleton that hands every call straight to MosqueDao, so ordering, conflict handling
 * and change notification are exactly what those queries define; it adds no caching or mapping of
 * its own.
 */
package com.ixvaria.data.repository

import com.ixvaria.data.model.Mosque
import javax.inject.Inject
import javax.inject.Singleton
import kotlinx.coroutines.flow.Flow

@Singleton
class MosqueRepository @Inject constructor(
    private val mosqueDao: MosqueDao
) {
    fun getAllMosques(): Flow<List<Mosque>> = mosqueDao.getAllMosques()
    
    fun getSavedMosques(): Flow<List<Mosque>> = mosqueDao.getSavedMosques()
    
    suspend fun getMosqueById(id: Long): Mosque? = mosqueDao.getMosqueById(id)
    
    /**
     * Returns the row id from the REPLACE insert, which deletes and re-adds a row with a clashing
     * key.
     */
    suspend fun addMosque(mosque: Mosque): Long = mosqueDao.insertMosque(mosque)
    
    suspend fun updateMosque(mosque: Mosque) = mosqueDao.updateMosque(mosque)
    
    suspend fun toggleSaved(id: Long, saved: Boolean) = mosqueDao.toggleSaved(id, saved)
    
    suspend fun confirmMosque(id: Long) = mosqueDao.confirmMosque(id)
}
