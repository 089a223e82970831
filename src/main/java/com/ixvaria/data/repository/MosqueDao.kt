/*
 * Room data access for the mosques table: two list queries returned as Flows, which Room re-emits
 * whenever the table changes, a one-shot lookup by id, and writes for insert, update, delete, the
 * saved flag and the confirmation count.
 */
package com.ixvaria.data.repository

import androidx.room.Dao
import androidx.room.Delete
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import androidx.room.Update
import com.ixvaria.data.model.Mosque
import kotlinx.coroutines.flow.Flow

@Dao
interface MosqueDao {
    
    @Query("SELECT * FROM mosques ORDER BY createdAt DESC")
    fun getAllMosques(): Flow<List<Mosque>>
    
    @Query("SELECT * FROM mosques WHERE isSavedByUser = 1 ORDER BY name ASC")
    fun getSavedMosques(): Flow<List<Mosque>>
    
    @Query("SELECT * FROM mosques WHERE id = :id")
    suspend fun getMosqueById(id: Long): Mosque?
    
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun insertMosque(mosque: Mosque): Long
    
    @Update
    suspend fun updateMosque(mosque: Mosque)
    
    @Delete
    suspend fun deleteMosque(mosque: Mosque)
    
    /**
     * Sets the flag to the passed value rather than flipping it, so the caller decides the new
     * state; an id with no row updates nothing.
     */
    @Query("UPDATE mosques SET isSavedByUser = :saved WHERE id = :id")
    suspend fun toggleSaved(id: Long, saved: Boolean)
    
    @Query("UPDATE mosques SET confirmedCount = confirmedCount + 1 WHERE id = :id")
    suspend fun confirmMosque(id: Long)
}
