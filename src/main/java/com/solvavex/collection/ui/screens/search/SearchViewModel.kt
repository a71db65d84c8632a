/*
 * Runs a Discogs search by barcode or by text and keeps the raw answer in a UI state flow. It
 * exposes a filtered list built from that state and the user's filters. It also keeps a live map
 * of the local collection, keyed by normalized title, which existingStatus uses to tell whether a
 * result is already owned. search cancels any earlier request before starting a new one. addDirect
 * marks a result as added before the database write, and every new collection emission clears
 * those marks.
 */
package com.solvavex.collection.ui.screens.search

import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.viewModelScope
import com.solvavex.collection.data.CollectionRepository
import com.solvavex.collection.data.Fuzzy
import com.solvavex.collection.data.SearchFilters
import com.solvavex.collection.data.detectSupport
import com.solvavex.collection.data.toVinyl
import com.solvavex.collection.data.local.SettingsRepository
import com.solvavex.collection.data.local.VinylStatus
import com.solvavex.collection.remote.discogs.DiscogsRepository
import com.solvavex.collection.remote.discogs.DiscogsSearchResult
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.launch

class SearchViewModel(
    private val repository: DiscogsRepository,
    private val collectionRepository: CollectionRepository,
    private val settingsRepository: SettingsRepository,
) : ViewModel() {

    private val _state = MutableStateFlow(SearchUiState())
    val state: StateFlow<SearchUiState> = _state.asStateFlow()

    val filters: MutableStateFlow<SearchFilters> = MutableStateFlow(SearchFilters())
    /**
     * While a search is loading the list is empty, so old results never show under a new query;
     * upstream stays active for 5 seconds after the last collector leaves.
     */
    val results: StateFlow<List<DiscogsSearchResult>> =
        combine(_state, filters) { s, f ->
            if (s.loading) emptyList() else f.apply(s.rawResults)
        }.stateIn(viewModelScope, SharingStarted.WhileSubscribed(5_000), emptyList())

    // Normalized album title -> (status, support) of every vinyl already in the collection
    private val existing: StateFlow<Map<String, List<Pair<VinylStatus, String?>>>> =
        collectionRepository.observeAll().map { vinyls ->
            vinyls.groupBy({ Fuzzy.normalize(it.title) }) { VinylStatus.fromString(it.status) to it.support }
        }.stateIn(viewModelScope, SharingStarted.Eagerly, emptyMap())

    init {
        viewModelScope.launch {
            // Each collection emission resets addedStatus, including the initial empty map. A
            // result added with addDirect therefore stays marked only until the insert reaches the
            // collection flow, after which existingStatus reports it instead.
            existing.collect { _state.value = _state.value.copy(addedStatus = emptyMap()) }
        }
    }

    // The running search: a newer query cancels it, so its late answer cannot overwrite the new one.
    private var searchJob: Job? = null

    fun search(query: String) {
        searchJob?.cancel()
        val trimmed = query.trim()
        if (trimmed.isEmpty()) {
            // A blank query makes no network call and restores the full default state; any earlier
            // job was already cancelled above.
            _state.value = SearchUiState()
            return
        }
        // rawResults are kept as they are, but the loading flag hides them from results until the
        // new answer arrives.
        _state.value = _state.value.copy(loading = true, error = null)
        searchJob = viewModelScope.launch {
            try {
                val raw = if (looksLikeBarcode(trimmed)) repository.searchByBarcode(trimmed) else repository.searchText(trimmed)
                _state.value = _state.value.copy(loading = false, rawResults = raw, hasSearched = true)
            } catch (e: Exception) {
                // Cancellation is rethrown so a search replaced by a newer query ends silently
                // instead of recording an error.
                if (e is CancellationException) throw e
                _state.value = _state.value.copy(loading = false, error = e.message ?: "Erreur de recherche", hasSearched = true)
            }
        }
    }

    fun setFilters(transform: (SearchFilters) -> SearchFilters) {
        filters.value = transform(filters.value)
    }

    fun addDirect(result: DiscogsSearchResult, status: VinylStatus) {
        // Two guards stop duplicates: a result already added in this state, or an owned album
        // whose support matches.
        if (_state.value.addedStatus.containsKey(result.id)) return
        if (existingStatus(result.title, result.detectSupport()) != null) return
        // The mark is set before the coroutine starts, so a second tap before the insert finishes
        // is ignored.
        _state.value = _state.value.copy(addedStatus = _state.value.addedStatus + (result.id to status))
        viewModelScope.launch {
            // Only SOUHAITE entries get the name of the user flagged isMe; if there is no such
            // user, the name is null.
            val currentUser = settingsRepository.users.value.firstOrNull { it.isMe }
            val vinyl = result.toVinyl(
                status,
                if (status == VinylStatus.SOUHAITE) currentUser?.name else null,
            )
            collectionRepository.add(vinyl)
        }
    }

    fun existingStatus(title: String, support: String?): VinylStatus? {
        if (title.isBlank()) return null
        // Every title that fuzzily matches is checked, so a later one with the same support counts.
        val entries = existing.value.entries.filter { Fuzzy.sameAlbum(title, it.key) }
        // The pairs from all matching titles are flattened, and the status of the first pair with
        // a matching support is returned; with no match the result is null.
        return entries.flatMap { it.value }.firstOrNull { Fuzzy.sameSupport(support, it.second) }?.first
    }

    /**
     * For example, a 13-digit string goes to searchByBarcode, while 7 digits or any non-digit
     * character falls back to text search.
     */
    private fun looksLikeBarcode(value: String) = value.length in 8..14 && value.all { it.isDigit() }

    class Factory(
        private val repository: DiscogsRepository,
        private val collectionRepository: CollectionRepository,
        private val settingsRepository: SettingsRepository,
    ) : ViewModelProvider.Factory {
        @Suppress("UNCHECKED_CAST")
        override fun <T : ViewModel> create(modelClass: Class<T>): T {
            // The check passes when the requested class is SearchViewModel or one of its
            // supertypes, which makes the unchecked cast hold.
            if (modelClass.isAssignableFrom(SearchViewModel::class.java)) {
                return SearchViewModel(repository, collectionRepository, settingsRepository) as T
            }
            throw IllegalArgumentException("Unknown ViewModel class: ${modelClass.name}")
        }
    }
}
