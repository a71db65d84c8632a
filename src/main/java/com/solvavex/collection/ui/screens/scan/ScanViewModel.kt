package com.solvavex.collection.ui.screens.scan

import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.viewModelScope
import com.solvavex.collection.data.CollectionRepository
import com.solvavex.collection.data.Fuzzy
import com.solvavex.collection.data.SearchFilters
import com.solvavex.collection.data.detectSupport
import com.solvavex.collection.data.local.SettingsRepository
import com.solvavex.collection.data.local.VinylStatus
import com.solvavex.collection.data.toVinyl
import com.solvavex.collection.remote.discogs.DiscogsRepository
import com.solvavex.collection.remote.discogs.DiscogsSearchResult
import com.solvavex.collection.remote.gemini.GeminiRepository
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

class ScanViewModel(
    private val discogsRepository: DiscogsRepository,
    private val geminiRepository: GeminiRepository,
    private val collectionRepository: CollectionRepository,
    private val settingsRepository: SettingsRepository
) : ViewModel() {

    private val _state = MutableStateFlow(ScanUiState())
    val state: StateFlow<ScanUiState> = _state.asStateFlow()

    /** Filtres de résultats — conservés au changement de mode. */
    val filters = MutableStateFlow(SearchFilters())

    /** Vue exposée à l'UI : filtres appliqués aux résultats bruts (vide pendant une recherche). */
    val results: StateFlow<List<DiscogsSearchResult>> = combine(_state, filters) { s, f ->
        if (s.busy) emptyList() else f.apply(s.results)
    }.stateIn(viewModelScope, SharingStarted.WhileSubscribed(5_000), emptyList())

    // Anti-doublon rafale : ne pas relancer le même code-barres avant délai
    private var lastBarcode: String? = null
    private var lastScanTime: Long = 0L

    // Index de la collection pour la détection de doublon avec tolérance titre+format :
    // titre normalisé -> liste de (statut, support).
    private val existingByTitle: StateFlow<Map<String, List<Pair<VinylStatus, String?>>>> =
        collectionRepository.observeAll()
            .map { vinyls ->
                vinyls.groupBy(
                    keySelector = { Fuzzy.normalize(it.title) },
                    valueTransform = { VinylStatus.fromString(it.status) to it.support }
                )
            }
            .stateIn(viewModelScope, SharingStarted.Eagerly, emptyMap())

    // Les ajouts faits depuis l'écran sont effacés dès que la collection se met à jour.
    init {
        viewModelScope.launch {
            existingByTitle.collect {
                // Every collection emission clears the screen's added marks, including the initial
                // empty map. From then on, existingStatus reports those records from the stored
                // collection.
                _state.update { s -> s.copy(addedStatus = emptyMap()) }
            }
        }
    }

    fun onBarcodeDetected(raw: String) {
        val now = System.currentTimeMillis()
        // This returns before the timestamp is recorded, so scans ignored during a search do not
        // extend the repeat window.
        if (_state.value.busy) return
        // A repeat of the same code within 3,000 ms is ignored. For example, a scan at 0 ms and
        // again at 2,999 ms runs once, and again at 3,000 ms runs a second search.
        if (raw == lastBarcode && (now - lastScanTime) < 3_000L) return // doublon rafale
        lastBarcode = raw
        lastScanTime = now

        viewModelScope.launch {
            _state.update { it.copy(searching = true, barcode = raw, error = null) }
            try {
                val items = discogsRepository.searchByBarcode(raw)
                _state.update { it.copy(searching = false, results = items) }
            } catch (e: Exception) {
                _state.update { it.copy(searching = false, error = e.message) }
            }
        }
    }

    fun identifyCover(jpegBytes: ByteArray) {
        if (_state.value.busy) return
        viewModelScope.launch {
            _state.update { it.copy(identifying = true, error = null) }
            try {
                val guess = geminiRepository.identifyCover(jpegBytes)
                if (guess == null) {
                    _state.update { it.copy(identifying = false, error = "Pochette non reconnue") }
                    return@launch
                }
                // Null parts are dropped. For example, artist "A" with a null album gives the
                // query "A".
                val query = listOfNotNull(guess.artist, guess.album).joinToString(" ")
                val items = discogsRepository.searchText(query)
                // The barcode is cleared because these results come from a text search.
                _state.update { it.copy(identifying = false, results = items, barcode = null) }
            } catch (e: Exception) {
                _state.update { it.copy(identifying = false, error = e.message ?: "Erreur reconnaissance pochette") }
            }
        }
    }

    fun setError(message: String) {
        _state.update { it.copy(error = message) }
    }

    /** Met à jour les filtres. */
    fun setFilters(transform: (SearchFilters) -> SearchFilters) {
        filters.value = transform(filters.value)
    }

    fun setMode(mode: ScanMode) {
        // Filters live outside the UI state, so they survive the reset. Clearing lastBarcode lets
        // the same code be scanned again at once.
        _state.value = ScanUiState(mode = mode)
        lastBarcode = null
    }

    fun reset() {
        _state.value = ScanUiState(mode = _state.value.mode)
        lastBarcode = null
    }

    fun addDirect(result: DiscogsSearchResult, status: VinylStatus) {
        // The added-map guard covers the gap before the repository emits the new record. The
        // existingStatus guard covers records that are already stored.
        if (_state.value.addedStatus.containsKey(result.id)) return // déjà ajouté depuis l'écran
        if (existingStatus(result.title, result.detectSupport()) != null) return // doublon
        _state.update { it.copy(addedStatus = it.addedStatus + (result.id to status)) }
        viewModelScope.launch {
            val me = settingsRepository.users.value.firstOrNull { it.isMe }
            // An owner is set only for SOUHAITE. It is the first user where isMe is true, or
            // null if there is none.
            val owner = if (status == VinylStatus.SOUHAITE) me?.name else null
            val vinyl = result.toVinyl(status, owner)
            collectionRepository.add(vinyl)
        }
    }

    /**
     * Retourne le statut du vinyle existant correspondant au titre + format, ou null s'il n'existe pas.
     * Utilise la tolérance fuzzy ([Fuzzy.sameAlbum] + [Fuzzy.sameSupport]).
     */
    fun existingStatus(title: String, support: String?): VinylStatus? {
        // A blank title is never reported as a duplicate.
        if (title.isBlank()) return null
        // Every title that matches is kept, so a later similar title with that format counts.
        val matches = existingByTitle.value.entries.filter { (album, _) ->
            Fuzzy.sameAlbum(title, album)
        }
        return matches.flatMap { it.value }.firstOrNull { Fuzzy.sameSupport(support, it.second) }?.first
    }

    class Factory(
        private val discogsRepository: DiscogsRepository,
        private val geminiRepository: GeminiRepository,
        private val collectionRepository: CollectionRepository,
        private val settingsRepository: SettingsRepository
    ) : ViewModelProvider.Factory {
        @Suppress("UNCHECKED_CAST")
        override fun <T : ViewModel> create(modelClass: Class<T>): T {
            // isAssignableFrom also accepts ViewModel or any supertype that is requested.
            if (modelClass.isAssignableFrom(ScanViewModel::class.java)) {
                return ScanViewModel(discogsRepository, geminiRepository, collectionRepository, settingsRepository) as T
            }
            throw IllegalArgumentException("Unknown ViewModel class: ${modelClass.name}")
        }
    }
}
