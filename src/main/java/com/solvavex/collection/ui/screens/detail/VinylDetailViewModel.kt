package com.solvavex.collection.ui.screens.detail

import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.viewModelScope
import com.solvavex.collection.data.CollectionRepository
import com.solvavex.collection.data.Fuzzy
import com.solvavex.collection.data.local.SettingsRepository
import com.solvavex.collection.data.local.VinylStatus
import com.solvavex.collection.data.toDetail
import com.solvavex.collection.remote.discogs.DiscogsRepository
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.launch

class VinylDetailViewModel(
    private val discogsRepository: DiscogsRepository,
    private val collectionRepository: CollectionRepository,
    private val settingsRepository: SettingsRepository,
) : ViewModel() {

    private val _state = MutableStateFlow(DetailUiState())

    val state = _state.asStateFlow()

    /** Collection existante indexée par titre normalisé → (statut, support) pour détecter un doublon. */
    private val existingByTitle: StateFlow<Map<String, List<Pair<VinylStatus, String?>>>> =
        collectionRepository.observeAll()
            .map { list ->
                list.groupBy({ Fuzzy.normalize(it.title) }) {
                    VinylStatus.fromString(it.status) to it.support
                }
            }
            .stateIn(viewModelScope, SharingStarted.Eagerly, emptyMap())

    /** Statut existant de cette édition (titre + support) dans la collection, sinon null. */
    fun existingStatus(title: String, support: String?): VinylStatus? {
        if (title.isBlank()) return null
        // Every title key that Fuzzy.sameAlbum accepts is checked for a matching support.
        // Until the collection first emits, the map is empty and this returns null.
        return existingByTitle.value.entries
            .filter { (key, _) -> Fuzzy.sameAlbum(title, key) }
            .flatMap { it.value }
            .firstOrNull { Fuzzy.sameSupport(support, it.second) }
            ?.first
    }

    fun load(type: String, id: Long) {
        // The state is reset before fetching, so the previous detail, duplicate flag and added
        // flag are cleared, and addToCollection does nothing while loading.
        _state.value = DetailUiState(loading = true)
        viewModelScope.launch {
            try {
                // Any type other than "master" treats the id as a release id.
                val detail = if (type == "master") {
                    val master = discogsRepository.getMaster(id)
                    // Best-effort : un échec sur la release principale ne doit pas
                    // empêcher l'affichage de la fiche.
                    val main = master.mainRelease
                        ?.let { runCatching { discogsRepository.getRelease(it) }.getOrNull() }
                    master.toDetail(main)
                } else {
                    discogsRepository.getRelease(id).toDetail()
                }
                val dupe = existingStatus(detail.title, detail.support)
                // The duplicate status is computed once, at load time. Later changes to the
                // collection do not update it.
                _state.value = DetailUiState(loading = false, detail = detail, existing = dupe)
            } catch (e: Exception) {
                _state.value = DetailUiState(loading = false, error = e.message ?: "Impossible de charger le vinyle")
            }
        }
    }

    fun addToCollection(status: VinylStatus) {
        val detail = _state.value.detail ?: return
        // This relies on the status captured by load, not on a fresh lookup; added blocks a second tap.
        if (_state.value.existing != null || _state.value.added) return   // déjà possédé : garde-fou
        _state.value = _state.value.copy(added = true)
        viewModelScope.launch {
            val myName = settingsRepository.users.value.firstOrNull { it.isMe }?.name
            // The name of the user marked as me is recorded only for SOUHAITE. For other statuses
            // acquiredBy stays null.
            val acquiredBy = myName.takeIf { status == VinylStatus.SOUHAITE }
            collectionRepository.add(detail.toVinyl(status = status, owner = acquiredBy))
        }
    }

    class Factory(
        private val discogsRepository: DiscogsRepository,
        private val collectionRepository: CollectionRepository,
        private val settingsRepository: SettingsRepository,
    ) : ViewModelProvider.Factory {
        @Suppress("UNCHECKED_CAST")
        override fun <T : ViewModel> create(modelClass: Class<T>): T {
            // isAssignableFrom also accepts supertypes such as ViewModel itself.
            if (!modelClass.isAssignableFrom(VinylDetailViewModel::class.java)) {
                throw IllegalArgumentException("Unknown ViewModel class: " + modelClass.name)
            }
            return VinylDetailViewModel(discogsRepository, collectionRepository, settingsRepository) as T
        }
    }
}
