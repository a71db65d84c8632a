/*
 * Wraps the Vinyl DAO: reads hand back its Flows and lookups unchanged, while each write runs the
 * DAO call and then onChanged, so the caller can react after every stored change.
 */
package com.solvavex.collection.data

import com.solvavex.collection.data.local.Vinyl
import com.solvavex.collection.data.local.VinylDao
import kotlinx.coroutines.flow.Flow

class CollectionRepository(
    private val dao: VinylDao,
    private val onChanged: () -> Unit = {}   // appelé après chaque écriture
) {
    // ── Lecture ──────────────────────────────────
    fun observeAll(): Flow<List<Vinyl>> = dao.getAll()
    fun observeByStatus(status: String): Flow<List<Vinyl>> = dao.getByStatus(status)
    fun observeSearch(query: String, status: String): Flow<List<Vinyl>> = dao.search(query, status)
    suspend fun getById(id: Long): Vinyl? = dao.getById(id)

    // ── Écriture ─────────────────────────────────
    suspend fun add(vinyl: Vinyl): Long   = dao.insert(vinyl).also { onChanged() }
    // Since onChanged runs after the DAO call, a write that throws skips it; only completed writes
    // trigger it.
    suspend fun update(vinyl: Vinyl)      { dao.update(vinyl);   onChanged() }
    suspend fun delete(vinyl: Vinyl)      { dao.delete(vinyl);   onChanged() }
    suspend fun clearAll()                { dao.clearAll();      onChanged() }

    // ── Statistiques ─────────────────────────────
    fun vinylCount(): Flow<Int>                          = dao.countAll()
    fun countByUser(user: String): Flow<Int>             = dao.countByUser(user)
}
