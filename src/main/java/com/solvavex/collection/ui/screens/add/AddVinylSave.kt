package com.solvavex.collection.ui.screens.add

import androidx.navigation.NavHostController
import com.solvavex.collection.VinylApplication
import com.solvavex.collection.data.local.Vinyl
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Enregistre le disque, puis sa pochette : sent to FTP under the new id, or kept in local storage
 * when FTP fails or is not set; the record then holds the returned URL. Goes back when done.
 */
internal fun AddVinylSave(
    app: VinylApplication,
    vinyl: Vinyl,
    coverBytes: ByteArray?,
    navController: NavHostController,
): suspend CoroutineScope.() -> Unit = {
    val id = app.collectionRepository.add(vinyl)
    if (coverBytes != null) {
        val url = app.syncManager.uploadCoverWithFallback(id, coverBytes)
        app.collectionRepository.update(vinyl.copy(id = id, coverUrl = url))
    }
    // Navigation belongs to the main thread, whichever thread the writes resumed on.
    withContext(Dispatchers.Main) { navController.popBackStack() }
}
