package com.solvavex.collection.data.backup

import android.content.Context
import android.util.Log
import com.solvavex.collection.data.local.VinylDatabase
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

class BackupRepository(private val context: Context) {
    suspend fun exportEncrypted(collectionId: String, destFile: File): Boolean = withContext(Dispatchers.IO) {
        try {
            val dbFile = context.getDatabasePath("vinyls.db")
            if (!dbFile.exists()) return@withContext false
            // Room writes through a write-ahead log: fold it into the file before reading it.
            VinylDatabase.get(context).openHelper.writableDatabase.query("PRAGMA wal_checkpoint(TRUNCATE)").use { it.moveToFirst() }
            val rawData = dbFile.readBytes()
            val encrypted = Crypto.encrypt(collectionId, rawData)
            destFile.writeBytes(encrypted)
            true
        } catch (_: Exception) {
            false
        }
    }

    suspend fun importEncrypted(collectionId: String, srcFile: File): Boolean = withContext(Dispatchers.IO) {
        try {
            val encrypted = srcFile.readBytes()
            val decryptedData = Crypto.decrypt(collectionId, encrypted)

            val dbFile = context.getDatabasePath("vinyls.db")
            // Close the open database before overwriting its file
            VinylDatabase.closeAndReset()
            Log.w("Backup", "import : DB path=${dbFile.absolutePath} size=${decryptedData.size}")
            dbFile.parentFile?.mkdirs()
            dbFile.writeBytes(decryptedData)
            true
        } catch (error: Exception) {
            Log.w("Backup", "import échec: ${error.message}")
            false
        }
    }
}
