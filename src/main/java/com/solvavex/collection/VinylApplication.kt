package com.solvavex.collection

import android.app.Application
import com.solvavex.collection.data.CollectionRepository
import com.solvavex.collection.data.backup.BackupRepository
import com.solvavex.collection.data.backup.OtaUpdateManager
import com.solvavex.collection.data.backup.SharingManager
import com.solvavex.collection.data.backup.SyncManager
import com.solvavex.collection.data.backup.UpdateManager
import com.solvavex.collection.data.local.SettingsRepository
import com.solvavex.collection.data.local.VinylDatabase
import com.solvavex.collection.remote.discogs.DiscogsClient
import com.solvavex.collection.remote.discogs.DiscogsRepository
import com.solvavex.collection.remote.gemini.GeminiClient
import com.solvavex.collection.remote.gemini.GeminiRepository
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

/**
 * Application singleton exposant les repositories de l'application.
 */
class VinylApplication : Application() {

    /**
     * Opened on first access, not in onCreate; once downloadOnStart has replaced the file, the next
     * access opens the restored one.
     */
    val database: VinylDatabase get() = VinylDatabase.get(this)
    val settingsRepository: SettingsRepository by lazy {
        SettingsRepository.create(this, "", "", "", "", "", "")
    }
    val backupRepository: BackupRepository by lazy { BackupRepository(this) }

    val syncManager: SyncManager by lazy {
        SyncManager(this, settingsRepository, backupRepository)
    }

    val sharingManager: SharingManager by lazy { SharingManager(settingsRepository) }

    val collectionRepository: CollectionRepository get() =
        // Each write through the repository calls uploadAfterChange, so every local change is
        // pushed through the sync manager.
        CollectionRepository(
            dao = database.vinylDao(),
            onChanged = { syncManager.uploadAfterChange() }
        )

    val discogsRepository: DiscogsRepository by lazy {
        // The token is passed as a lambda rather than a value, so the client can read the current
        // setting each time it calls it instead of the value at construction.
        DiscogsRepository(DiscogsClient { settingsRepository.discogsToken.value }.api)
    }

    val geminiRepository: GeminiRepository by lazy {
        GeminiRepository(GeminiClient { settingsRepository.geminiApiKey.value }.api)
    }

    /** Version détectée disponible plus récente, null si à jour */
    private val _availableUpdateVersion = MutableStateFlow<String?>(null)
    /**
     * Read-only view for observers. Only checkForUpdates writes it, and it stays null until that
     * check completes.
     */
    val availableUpdateVersion: StateFlow<String?> = _availableUpdateVersion.asStateFlow()

    /** Counts the restores by downloadOnStart while the app runs; MainActivity rebuilds its screens on each. */
    private val _restores = MutableStateFlow(0)
    val restores: StateFlow<Int> = _restores.asStateFlow()

    /** Scope global de l'application (survit aux ViewModels) */
    private val appScope = CoroutineScope(SupervisorJob() + Dispatchers.Default)

    override fun onCreate() {
        super.onCreate()
        // Restauration synchrone bloquante au démarrage
        syncManager.restoreOnStartBlocking()
        // The other start path: waits for a collection id (one joined in the settings) and restores it.
        syncManager.downloadOnStart { _restores.value++ }
        // Vérification de mise à jour en arrière-plan (ne bloque pas le démarrage)
        checkForUpdates()
    }

    private fun checkForUpdates() {
        appScope.launch {
            // Vérifier FTP, puis OTA ; la version OTA l'emporte si elle est connue
            val ftpVersion = UpdateManager.checkForUpdate(
                settingsRepository.ftpUrl.value,
                settingsRepository.ftpUser.value,
                settingsRepository.ftpPass.value
            )
            val otaUrl = settingsRepository.otaUrl.value
            // OTA is queried only when it is enabled and its URL is non-blank. Otherwise otaInfo
            // is null and the FTP result stands.
            val otaInfo = if (settingsRepository.otaEnabled.value && otaUrl.isNotBlank()) {
                OtaUpdateManager.checkForUpdate(otaUrl)
            } else null
            // If OTA yields no info, ftpVersion is used, which may itself be null.
            _availableUpdateVersion.value = otaInfo?.version ?: ftpVersion
        }
    }
}
