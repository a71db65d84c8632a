/*
 * Encrypts the app's Room database file "vinyls.db" into whole-file backups, restores them, and
 * merges backup records into the live collection, using the collection id as the key source
 * throughout. exportEncrypted checkpoints the write-ahead log, reads the file, encrypts it with
 * Crypto and writes the result. writeTo then copies that output through a cache file to a document
 * Uri. importEncrypted decrypts first and only then closes the open database and overwrites its
 * file. readFrom returns raw bytes from a Uri; merge decrypts them into a temporary Room database,
 * copies unknown records into the collection repository and registers their owners as users.
 */
package com.solvavex.collection.data.backup

import android.content.Context
import android.database.sqlite.SQLiteDatabase
import android.net.Uri
import android.util.Log
import androidx.room.Room
import com.solvavex.collection.VinylApplication
import com.solvavex.collection.data.local.User
import com.solvavex.collection.data.local.Vinyl
import com.solvavex.collection.data.local.VinylDatabase
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.withContext

class BackupRepository(private val context: Context) {
    /**
     * Any failure, including a missing database file, returns false instead of throwing.
     */
    suspend fun exportEncrypted(collectionId: String, destFile: File): Boolean = withContext(Dispatchers.IO) {
        try {
            val dbFile = context.getDatabasePath("vinyls.db")
            if (!dbFile.exists()) return@withContext false
            // Room writes through a write-ahead log: fold it into the file before reading it.
            VinylDatabase.get(context).openHelper.writableDatabase.query("PRAGMA wal_checkpoint(TRUNCATE)").use { it.moveToFirst() }
            val rawData = dbFile.readBytes()
            // The output is 28 bytes longer than the database: a 12-byte IV in front and a 16-byte
            // GCM tag at the end.
            val encrypted = Crypto.encrypt(collectionId, rawData)
            destFile.writeBytes(encrypted)
            true
        } catch (_: Exception) {
            false
        }
    }

    /**
     * A wrong collection id makes decrypt throw before the database is closed, so the current file
     * is left untouched and false is returned.
     */
    suspend fun importEncrypted(collectionId: String, srcFile: File): Boolean = withContext(Dispatchers.IO) {
        try {
            val encrypted = srcFile.readBytes()
            val decryptedData = Crypto.decrypt(collectionId, encrypted)

            val dbFile = context.getDatabasePath("vinyls.db")
            // Close the open database before overwriting its file
            VinylDatabase.closeAndReset()
            Log.w("Backup", "import : DB path=${dbFile.absolutePath} size=${decryptedData.size}")
            // Creates the databases directory in case it does not exist yet.
            dbFile.parentFile?.mkdirs()
            dbFile.writeBytes(decryptedData)
            true
        } catch (error: Exception) {
            Log.w("Backup", "import échec: ${error.message}")
            false
        }
    }

    /** What an import added: new records, and new users (their owners). */
    data class Imported(val importedAlbums: Int, val importedUsers: Int)

    /** Local backup: the encrypted database written to the picked document; gives its record count. */
    suspend fun writeTo(context: Context, uri: Uri, collectionId: String): Result<Int> = runCatching {
        /**
         * exportEncrypted writes to a File, so a cache file sits between it and the document
         * stream.
         */
        val file = File(context.cacheDir, "backup_export.db")
        /**
         * check throws IllegalStateException, which runCatching turns into a failed Result.
         */
        check(exportEncrypted(collectionId, file)) { "export impossible" }
        withContext(Dispatchers.IO) {
            context.contentResolver.openOutputStream(uri)!!.use { it.write(file.readBytes()) }
            file.delete()
        }
        /**
         * The count is read from the live database, as the first value of its flow.
         */
        VinylDatabase.get(context).vinylDao().countAll().first()
    }

    /**
     * The bytes stay encrypted here; merge decrypts them.
     */
    suspend fun readFrom(context: Context, uri: Uri): Result<ByteArray> = runCatching {
        withContext(Dispatchers.IO) { context.contentResolver.openInputStream(uri)!!.use { it.readBytes() } }
    }

    /**
     * Decrypts a backup with the collection id (a wrong id throws), adds its records the collection
     * lacks (same artist, title, support and owner), then their owners to the users.
     */
    suspend fun merge(payload: ByteArray, collectionId: String): Imported = withContext(Dispatchers.IO) {
        val file = File(context.cacheDir, "backup_import.db")
        // Room opens databases from a path, so the decrypted bytes go to a cache file first.
        file.writeBytes(Crypto.decrypt(collectionId, payload))
        // The migrations let a backup with an older schema be opened and upgraded before it is
        // read.
        val backup = Room.databaseBuilder(context, VinylDatabase::class.java, file.absolutePath)
            .addMigrations(VinylDatabase.MIGRATION_1_2, VinylDatabase.MIGRATION_2_3, VinylDatabase.MIGRATION_3_4,
                VinylDatabase.MIGRATION_4_5, VinylDatabase.MIGRATION_5_6, VinylDatabase.MIGRATION_6_7)
            .build()
        // The temporary database is closed and its file deleted even when reading it throws.
        val rows = try { backup.vinylDao().getAll().first() } finally { backup.close(); SQLiteDatabase.deleteDatabase(file) }
        val app = context.applicationContext as VinylApplication
        // Matching ignores case and surrounding spaces, and a null support or owner counts as
        // empty, so " Miles Davis " matches "miles davis".
        val key = { v: Vinyl -> listOf(v.artist, v.title, v.support.orEmpty(), v.owner.orEmpty()).map { it.trim().lowercase() } }
        val known = app.collectionRepository.observeAll().first().map(key).toSet()
        // Rows are checked only against the collection, so two identical backup rows that are both
        // missing from it are both added.
        val added = rows.filter { key(it) !in known }
        // The id is reset so the backup's own id is not carried into the collection.
        added.forEach { app.collectionRepository.add(it.copy(id = 0)) }
        val users = app.settingsRepository.users.value
        // Names are compared exactly against existing users, so with user "Ana" an owner "ana"
        // still becomes a new user.
        val owners = added.mapNotNull { it.owner?.trim()?.takeIf(String::isNotEmpty) }.distinct()
            .filter { o -> users.none { it.name == o } }
        if (owners.isNotEmpty()) app.settingsRepository.setUsers(users + owners.map { User(it) })
        // importedUsers counts only owners new to the user list, not every owner in the backup.
        Imported(added.size, owners.size)
    }
}
