/*
 * Turns the sharing manager's state into a single screen state for shared collections. On creation
 * it starts the manager and collects its state flow, so every emission runs rebuild. Rebuild takes
 * the current collection id, record count and sharing lists and builds a fresh
 * SharedCollectionsUiState from them. User actions pass straight to the manager, and familyVinyls
 * fetches another family's records on demand.
 */
package com.solvavex.collection.ui.screens.shared

import android.content.Context
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.viewModelScope
import com.solvavex.collection.data.CollectionRepository
import com.solvavex.collection.data.backup.SharedCollectionStorage
import com.solvavex.collection.data.backup.SharingManager
import com.solvavex.collection.data.local.SettingsRepository
import com.solvavex.collection.data.local.Vinyl
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.launch

class SharedCollectionsViewModel(
    private val sharingManager: SharingManager,
    private val settings: SettingsRepository,
    private val collectionRepository: CollectionRepository,
) : ViewModel() {

    /**
     * Kept hot from creation so that rebuild can read its value without suspending; it holds 0
     * until the repository's first count arrives.
     */
    private val myCount = collectionRepository.vinylCount()
        .stateIn(viewModelScope, SharingStarted.Eagerly, 0)

    /**
     * Only rebuild writes this, and each write replaces the whole state rather than patching
     * single fields.
     */
    private val _state = MutableStateFlow(SharedCollectionsUiState())
    val state: StateFlow<SharedCollectionsUiState> = _state

    /**
     * Starts the manager's polling and rebuilds the state on each of its changes; the first
     * snapshot is taken at creation, when myCount may still be 0.
     */
    init {
        sharingManager.start()
        viewModelScope.launch { sharingManager.state.collect { rebuild() } }
    }

    /** Asks the manager to read the server again, and rebuilds the state at once. */
    fun refresh() {
        sharingManager.refresh()
        // This call reads the manager's state as it is right now, which may still be the old
        // state; the collector in init rebuilds again once the refreshed state is emitted.
        rebuild()
    }

    /**
     * Reads each source's current value once.
     */
    private fun rebuild() {
        // The body never suspends, so it only reads current values and does not wait for fresh
        // emissions.
        viewModelScope.launch {
            val me = settings.collectionId.value
            val count = myCount.value
            val sharing = sharingManager.state.value
            val families = mutableListOf<SharedFamily>()
            val grantedIds: Set<String> = sharing.granted.toSet()
            val sentIds: Set<String> = sharing.sent.toSet()
            // This loop walks the list, not the set, so a repeated granted id gives a repeated
            // entry; each id also serves as the display name.
            sharing.granted.forEach { id ->
                families.add(SharedFamily(id, id, count, granted = true, requesting = false))
            }
            // An id that is both sent and granted appears once, as granted: granted [a] with sent
            // [a, b] gives a as granted and b as requesting.
            sentIds.forEach { id ->
                if (id !in grantedIds) {
                    families.add(SharedFamily(id, id, count, granted = false, requesting = true))
                }
            }
            // Keeps the manager's request order and drops any id that is also in declined.
            val incoming = sharing.requests.filter { id ->
                id in sharing.requests && id !in sharing.declined
            }
            _state.value = SharedCollectionsUiState(
                me = me,
                myVinylCount = count,
                sharedFamilies = families,
                incomingRequests = incoming,
                loading = sharing.loading,
                error = sharing.error,
                message = sharing.message,
            )
        }
    }

    /**
     * These actions only delegate; state is rebuilt when the manager's state changes.
     */
    fun requestShare(targetId: String) { sharingManager.requestShare(targetId) }
    fun cancelRequest(targetId: String) { sharingManager.cancelRequest(targetId) }
    fun acceptRequest(requesterId: String) { sharingManager.acceptRequest(requesterId) }
    fun refuseRequest(requesterId: String) { sharingManager.refuseRequest(requesterId) }
    fun unshare(familyId: String) { sharingManager.unshare(familyId) }
    fun clearMessage() { sharingManager.clearMessage() }

    /**
     * Downloads a granted family's collection, reads its records, then closes and deletes the
     * local copy; null when it cannot be opened.
     */
    suspend fun familyVinyls(context: Context, familyId: String): List<Vinyl>? {
        // When the download or open fails, this returns null without clearing any local files.
        val db = SharedCollectionStorage.downloadAndOpen(
            context, familyId, settings.ftpUrl.value, settings.ftpUser.value, settings.ftpPass.value,
        ) ?: return null
        // The finally block closes the database before deleting its files, and it runs even when
        // the query throws.
        return try {
            // first takes only the DAO flow's first emission, so the caller gets a one-off
            // snapshot rather than a live list.
            db.vinylDao().getAll().first()
        } finally {
            db.close()
            SharedCollectionStorage.clear(context, familyId)
        }
    }

    companion object {
        class Factory(
            private val sharingManager: SharingManager,
            private val settings: SettingsRepository,
            private val collectionRepository: CollectionRepository,
        ) : ViewModelProvider.Factory {
            /**
             * modelClass is not checked: every request gets a SharedCollectionsViewModel, cast to
             * T.
             */
            override fun <T : ViewModel> create(modelClass: Class<T>): T {
                return SharedCollectionsViewModel(sharingManager, settings, collectionRepository) as T
            }
        }
    }
}
