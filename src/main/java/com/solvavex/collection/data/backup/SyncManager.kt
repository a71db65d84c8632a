/*
 * Keeps the local vinyl database in step with an FTP server, using the collection id and the FTP
 * settings read from SettingsRepository. At startup the server copy is downloaded, decrypted and
 * written over the database file, either blocking with a time limit or in the background with a
 * callback; the shared hasRestoredOnStart flag makes later calls to either path do nothing once
 * one has succeeded. After each change, uploadAfterChange exports an encrypted copy to a cache
 * file and uploads it, one upload at a time, while publishing isSyncing and lastSyncOk for
 * observers. Cover images go to FTP when configured and otherwise to local storage.
 */
package com.solvavex.collection.data.backup

import android.content.Context
import android.os.Handler
import android.os.Looper
import android.util.Log
import com.solvavex.collection.data.local.SettingsRepository
import com.solvavex.collection.data.local.VinylDatabase
import java.io.File
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withTimeoutOrNull
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.first

/**
 * Synchronisation FTP de la collection :
 * export local chiffré -> upload FTP, et restauration de la base au démarrage.
 */
class SyncManager(
    private val context: Context,
    private val settings: SettingsRepository,
    private val backup: BackupRepository
) {
    /**
     * IO scope for network and file work; SupervisorJob keeps one failed job from cancelling the
     * others.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    /**
     * Main scope used only to clear isSyncing after the delay.
     */
    private val mainScope = CoroutineScope(SupervisorJob() + Dispatchers.Main)
    private val _isSyncing = MutableStateFlow(false)
    val isSyncing: StateFlow<Boolean> = _isSyncing.asStateFlow()
    /**
     * Starts true, so nothing reports failure before the first upload.
     */
    private val _lastSyncOk = MutableStateFlow(true)
    val lastSyncOk: StateFlow<Boolean> = _lastSyncOk.asStateFlow()
    /**
     * Written on the IO thread or inside runBlocking and read from callers, hence Volatile.
     */
    @Volatile private var hasRestoredOnStart = false
    // One upload at a time: they share the cache file, and the last one exports the last change.
    private val uploadLock = Mutex()

    /** Restauration bloquante au démarrage (téléchargement limité à 4s). */
    fun restoreOnStartBlocking(): Boolean {
        if (hasRestoredOnStart) return false
        // Blocks the calling thread for at least 300 ms plus up to 4 s of download.
        return runBlocking {
            try {
                delay(300)
                val id = settings.collectionId.value.trim()
                val host = settings.ftpUrl.value.trim()
                val user = settings.ftpUser.value.trim()
                if (id.isBlank() || host.isBlank() || user.isBlank()) {
                    Log.w("Sync", "restore : id ou FTP non configuré")
                    return@runBlocking false
                }
                // A timeout and a null download both end here and return false.
                val raw = withTimeoutOrNull(4000) {
                    FtpSync.download(host, user, settings.ftpPass.value, id)
                } ?: return@runBlocking false
                // Decryption takes the collection id, the same id uploadAfterChange hands to
                // exportEncrypted; any failure lands in the catch and returns false.
                val plain = Crypto.decrypt(id, raw)
                val target = context.getDatabasePath("vinyls.db")
                // A write-ahead log left by the last run would be replayed over the restored file.
                context.deleteDatabase("vinyls.db")
                target.parentFile?.mkdirs()
                target.writeBytes(plain)
                hasRestoredOnStart = true
                Log.w("Sync", "Base restaurée au démarrage (${raw.size} octets chiffrés)")
                true
            } catch (e: Exception) {
                Log.w("Sync", "restore blocking échec: ${e.message}"); false
            }
        }
    }

    /** Télécharge depuis FTP et restaure la base au démarrage (si FTP configuré). */
    fun downloadOnStart(onRestored: () -> Unit = {}) {
        if (hasRestoredOnStart) return
        scope.launch {
            // Suspends until a non-blank collection id is set, so this job can wait indefinitely.
            val id = settings.collectionId.first { it.isNotBlank() }.trim()
            val host = settings.ftpUrl.value.trim()
            val user = settings.ftpUser.value.trim()
            if (host.isBlank() || user.isBlank()) return@launch
            try {
                val raw = FtpSync.download(host, user, settings.ftpPass.value, id) ?: return@launch
                val plain = Crypto.decrypt(id, raw)
                val target = context.getDatabasePath("vinyls.db")
                target.parentFile?.mkdirs()
                // Here the database is closed and reset before overwriting, while the blocking
                // path deletes the database files instead.
                VinylDatabase.closeAndReset()
                target.writeBytes(plain)
                hasRestoredOnStart = true
                Log.w("Sync", "Base téléchargée depuis FTP (${raw.size} octets chiffrés)")
                // Notifier sur le thread principal
                Handler(Looper.getMainLooper()).post { onRestored() }
            } catch (e: Exception) {
                Log.w("Sync", "download on start échec: ${e.message}")
            }
        }
    }

    /** À appeler après chaque modification de la collection. */
    fun uploadAfterChange() {
        val id = settings.collectionId.value.trim()
        val host = settings.ftpUrl.value.trim()
        val user = settings.ftpUser.value.trim()
        if (id.isBlank() || host.isBlank() || user.isBlank()) return

        // Set before launching, so the flag turns true at once even when this upload still waits
        // for the lock.
        _isSyncing.value = true
        scope.launch { uploadLock.withLock {
            try {
                val file = File(context.cacheDir, "sync_upload.db")
                // A failed export skips the upload and marks the sync as failed.
                if (backup.exportEncrypted(id, file)) {
                    val ok = FtpSync.upload(host, user, settings.ftpPass.value, id, file.readBytes())
                    // The cache file is removed whether or not the upload succeeded.
                    file.delete()
                    _lastSyncOk.value = ok
                    Log.w("Sync", "upload FTP=${if (ok) "OK" else "ECHEC"}")
                } else {
                    Log.w("Sync", "export local échoué")
                    _lastSyncOk.value = false
                }
            } catch (e: Exception) {
                _lastSyncOk.value = false
                Log.w("Sync", "upload échec: ${e.message}")
            } finally {
                // Le flag est remis à false après un court délai, si aucun autre upload ne tient ou n'attend le verrou
                mainScope.launch {
                    // Example: upload A finishes while B takes the lock; A's check finds it locked
                    // and leaves the flag true, and B's own finally clears it later.
                    delay(1500)
                    if (!uploadLock.isLocked) _isSyncing.value = false
                }
            }
        } }
    }

    fun collectionExists(collectionId: String): Boolean {
        val host = settings.ftpUrl.value.trim()
        val user = settings.ftpUser.value.trim()
        if (collectionId.isBlank() || host.isBlank() || user.isBlank()) return false
        // Blocks the calling thread for the whole FTP check.
        return runBlocking {
            FtpSync.exists(host, user, settings.ftpPass.value, collectionId)
        }
    }

    /**
     * Upload d'une image vers FTP. Si FTP non configuré ou échec, l'image
     * reste dans le stockage local (covers/) et un file:// est renvoyé.
     */
    suspend fun uploadCoverWithFallback(vinyleId: Long, data: ByteArray): String {
        val id = settings.collectionId.value.trim()
        val host = settings.ftpUrl.value.trim()
        val user = settings.ftpUser.value.trim()
        // All three settings must be present; otherwise, or when uploadCover returns null, the
        // cover is kept locally.
        if (id.isNotBlank() && host.isNotBlank() && user.isNotBlank()) {
            val url = FtpSync.uploadCover(host, user, settings.ftpPass.value, id, vinyleId, data)
            if (url != null) {
                Log.w("Sync", "pochette uploadée FTP: $url")
                return url
            }
        }
        val coversDir = File(context.filesDir, "covers").apply { mkdirs() }
        // One file per vinyl id, so a later cover for the same id overwrites the earlier one.
        val localFile = File(coversDir, "vinyle_${vinyleId}.jpg")
        localFile.writeBytes(data)
        return "file://${localFile.absolutePath}"
    }
}
