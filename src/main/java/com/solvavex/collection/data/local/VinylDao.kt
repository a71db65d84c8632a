/*
 * Room access to the solvavex table: lists and counts come back as Flows that re-emit when the
 * table changes, while lookups and writes are suspend calls; lists sort by artist, then title.
 */
package com.solvavex.collection.data.local

import androidx.room.Dao
import androidx.room.Delete
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import kotlinx.coroutines.flow.Flow

@Dao
interface VinylDao {

    @Query("SELECT * FROM solvavex ORDER BY artist ASC, title ASC")
    fun getAll(): Flow<List<Vinyl>>

    @Query("SELECT * FROM solvavex WHERE status = :status ORDER BY artist ASC, title ASC")
    fun getByStatus(status: String): Flow<List<Vinyl>>

    /**
     * An empty query keeps every row of that status; otherwise the artist or the title must
     * contain it, ignoring case.
     */
    @Query("""
        SELECT * FROM solvavex
        WHERE status = :status
          AND (:query = '' OR LOWER(artist) LIKE '%' || LOWER(:query) || '%'
               OR LOWER(title) LIKE '%' || LOWER(:query) || '%')
        ORDER BY artist ASC, title ASC
    """)
    fun search(query: String, status: String): Flow<List<Vinyl>>

    @Query("SELECT * FROM solvavex WHERE id = :id")
    suspend fun getById(id: Long): Vinyl?

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun insert(vinyl: Vinyl): Long

    /**
     * With REPLACE, an update whose id is absent inserts a new row.
     */
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun update(vinyl: Vinyl)

    @Delete
    suspend fun delete(vinyl: Vinyl)

    /**
     * Rows with a null owner never match.
     */
    @Query("SELECT COUNT(*) FROM solvavex WHERE status = 'POSSEDE' AND owner = :user")
    fun countByUser(user: String): Flow<Int>

    @Query("SELECT COUNT(*) FROM solvavex")
    fun countAll(): Flow<Int>

    @Query("DELETE FROM solvavex")
    suspend fun clearAll()
}
