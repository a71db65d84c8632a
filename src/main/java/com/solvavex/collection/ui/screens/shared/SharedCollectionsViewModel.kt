package com.solvavex.collection.ui.screens.shared

import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.viewModelScope
import com.solvavex.collection.data.CollectionRepository
import com.solvavex.collection.data.backup.SharingManager
import com.solvavex.collection.data.local.SettingsRepository
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.launch

class SharedCollectionsViewModel(
    private val sharingManager: SharingManager,
    private val settings: SettingsRepository,
    private val collectionRepository: CollectionRepository,
) : ViewModel() {

    /**
     * Eager start makes .value readable synchronously in refresh(); it is 0 until the repository
     * first emits.
     */
    private val myCount = collectionRepository.vinylCount()
        .stateIn(viewModelScope, SharingStarted.Eagerly, 0)

    private val _state = MutableStateFlow(SharedCollectionsUiState())
    val state: StateFlow<SharedCollectionsUiState> = _state

    /**
     * The first snapshot is taken at creation, when myCount may still be 0.
     */
    init { refresh() }

    /**
     * Reads each source's current value once; later changes reach state only when refresh() runs
     * again.
     */
    fun refresh() {
        viewModelScope.launch {
            val me = settings.collectionId.value
            val count = myCount.value
            val sharing = sharingManager.state.value
            val families = mutableListOf<SharedFamily>()
            val grantedIds: Set<String> = sharing.grantedToMe.toSet()
            val sentIds: Set<String> = sharing.sentRequests.toSet()
            sharing.grantedToMe.forEach { id ->
                families.add(SharedFamily(id, id, count, granted = true, requesting = false))
            }
            // An id both granted and requested appears once, as granted.
            sentIds.forEach { id ->
                if (id !in grantedIds) {
                    families.add(SharedFamily(id, id, count, granted = false, requesting = true))
                }
            }
            // Requests this user has declined stay hidden.
            val incoming = sharing.incomingRequests.filter { id ->
                id in sharing.incomingRequests && id !in sharing.declinedByMe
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
     * These actions only delegate; state is not rebuilt until refresh() is called.
     */
    fun requestShare(targetId: String) { sharingManager.requestShare(targetId) }
    fun cancelRequest(targetId: String) { sharingManager.cancelRequest(targetId) }
    fun acceptRequest(requesterId: String) { sharingManager.acceptRequest(requesterId) }
    fun refuseRequest(requesterId: String) { sharingManager.refuseRequest(requesterId) }
    fun unshare(familyId: String) { sharingManager.unshare(familyId) }
    fun clearMessage() { sharingManager.clearMessage() }

    companion object {
        class Factory(
            private val sharingManager: SharingManager,
            private val settings: SettingsRepository,
            private val collectionRepository: CollectionRepository,
        ) : ViewModelProvider.Factory {
            /**
             * Ignores modelClass and always builds SharedCollectionsViewModel, so use it only for
             * that class.
             */
            override fun <T : ViewModel> create(modelClass: Class<T>): T {
                return SharedCollectionsViewModel(sharingManager, settings, collectionRepository) as T
            }
        }
    }
}
