package com.solvavex.collection.ui.screens.settings

import androidx.compose.runtime.MutableState
import com.solvavex.collection.VinylApplication
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal class IdCheck(
  private val app: VinylApplication,
  private val idDraft: MutableState<String>,
  private val checkingId: MutableState<Boolean>,
  private val idExists: MutableState<Boolean>,
  private val pendingIdCheck: MutableState<String?>,
) {
  suspend fun check() {
    // Runs the lookup on the IO dispatcher, with surrounding spaces trimmed from the draft id.
    val id = idDraft.value.trim()
    val exists = withContext(Dispatchers.IO) { app.syncManager.collectionExists(id) }
    checkingId.value = false
    idExists.value = exists
    // Records which trimmed id the stored result belongs to, even if the draft changed meanwhile.
    pendingIdCheck.value = id
  }
}
