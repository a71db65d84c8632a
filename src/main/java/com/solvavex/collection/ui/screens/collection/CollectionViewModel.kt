/*
 * Holds the state for the vinyl collection screen. The repository's stream of records is cached as
 * a StateFlow and combined with a mutable filter state to produce the filtered, sorted list the
 * screen shows. Separate flows derived from the same cache supply the distinct genres, years,
 * supports, artists and owners offered as filter choices. Each setter replaces one filter field,
 * which re-runs the combine. Writes are launched in viewModelScope, and their effect on the list
 * arrives only through later emissions of observeAll.
 */
package com.solvavex.collection.ui.screens.collection

import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.viewModelScope
import com.solvavex.collection.data.CollectionRepository
import com.solvavex.collection.data.Fuzzy
import com.solvavex.collection.data.local.Vinyl
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

class CollectionViewModel(private val repository: CollectionRepository) : ViewModel() {

    /**
     * WhileSubscribed(5_000) keeps the upstream alive for five seconds after the last collector
     * leaves, so short gaps do not restart the query. Until the first emission the value is an
     * empty list.
     */
    val allVinyls: StateFlow<List<Vinyl>> = repository.observeAll()
        .stateIn(viewModelScope, SharingStarted.WhileSubscribed(5_000), emptyList())

    private val _filters = MutableStateFlow(CollectionFilters())
    val filters: StateFlow<CollectionFilters> = _filters.asStateFlow()

    val vinyls: StateFlow<List<Vinyl>> = combine(allVinyls, _filters) { vinyls, f ->
        val q = f.query.trim()
        // A record passes the text test if the query is a case-insensitive substring of any of the
        // five fields, or if Fuzzy accepts it against the artist or the title. Null fields never
        // match the substring test.
        vinyls
            .filter { v ->
                val textMatch = q.isBlank() ||
                    listOf(v.artist, v.title, v.genre, v.support, v.barcode)
                        .any { it?.contains(q, ignoreCase = true) == true } ||
                    Fuzzy.matches(q, v.artist) ||
                    Fuzzy.matches(q, v.title)
                // TOUS disables the status test. Otherwise the stored status string is compared
                // with the name of the enum constant returned by toStatus.
                val statusMatch = f.status == StatusFilter.TOUS || v.status == f.status.toStatus()?.name
                // The genre test uses substring matching, so choosing "Rock" also keeps a record
                // whose genre is "Rock/Pop". This fits the split lists built in genres.
                val genreMatch = f.genre?.let { g -> v.genre?.contains(g, ignoreCase = true) == true } ?: true
                val yearMatch = f.year == null || v.year == f.year
                val supportMatch = f.support == null || v.support == f.support
                val groupMatch = f.group?.let { g -> v.artist?.equals(g, ignoreCase = true) == true } ?: true
                // An empty owner set means no owner filter. With a non-empty set, a record whose
                // owner is null never matches.
                val ownerMatch = f.owners.isEmpty() || v.owner?.let { it in f.owners } == true
                textMatch && statusMatch && genreMatch && yearMatch && supportMatch && groupMatch && ownerMatch
            }
            .let { list ->
                when (f.sortBy) {
                    SortBy.ARTISTE -> list.sortedWith(compareBy({ it.artist.lowercase() }, { it.title.lowercase() }))
                    SortBy.TITRE -> list.sortedWith(compareBy({ it.title.lowercase() }, { it.artist.lowercase() }))
                    // Records with no year are given Int.MAX_VALUE, so they sort after every dated
                    // record. Ties are ordered by artist.
                    SortBy.ANNEE -> list.sortedWith(compareBy({ it.year ?: Int.MAX_VALUE }, { it.artist.lowercase() }))
                }
            }
    }.stateIn(viewModelScope, SharingStarted.WhileSubscribed(5_000), emptyList())

    /**
     * One genre field may hold several values. For example, "Rock, Pop/Funk" yields Rock, Pop and
     * Funk as separate choices.
     */
    val genres = allVinyls.map { vinyls ->
        vinyls.mapNotNull { it.genre }
            .flatMap { it.split(",", "/") }
            .map { it.trim() }
            .filter { it.isNotBlank() }
            .distinct()
            .sorted()
    }.stateIn(viewModelScope, SharingStarted.WhileSubscribed(5_000), emptyList())

    /**
     * Years are listed newest first.
     */
    val years = allVinyls.map { vinyls ->
        vinyls.mapNotNull { it.year }.distinct().sortedDescending()
    }.stateIn(viewModelScope, SharingStarted.WhileSubscribed(5_000), emptyList())

    val supports = allVinyls.map { vinyls ->
        vinyls.mapNotNull { it.support }.distinct().sorted()
    }.stateIn(viewModelScope, SharingStarted.WhileSubscribed(5_000), emptyList())

    val groups = allVinyls.map { vinyls ->
        vinyls.mapNotNull { it.artist }.distinct().sorted()
    }.stateIn(viewModelScope, SharingStarted.WhileSubscribed(5_000), emptyList())

    val owners = allVinyls.map { vinyls ->
        vinyls.mapNotNull { it.owner }.distinct().sorted()
    }.stateIn(viewModelScope, SharingStarted.WhileSubscribed(5_000), emptyList())

    // Filter setters
    fun setQuery(value: String) { _filters.update { it.copy(query = value) } }
    fun setStatusFilter(filter: StatusFilter) { _filters.update { it.copy(status = filter) } }
    fun setGenre(genre: String?) { _filters.update { it.copy(genre = genre) } }
    fun setYear(year: Int?) { _filters.update { it.copy(year = year) } }
    fun setSupport(support: String?) { _filters.update { it.copy(support = support) } }
    fun setGroup(group: String?) { _filters.update { it.copy(group = group) } }
    fun setOwners(owners: Set<String>) { _filters.update { it.copy(owners = owners) } }
    fun setSortBy(sortBy: SortBy) { _filters.update { it.copy(sortBy = sortBy) } }

    // CRUD
    fun addVinyl(vinyl: Vinyl) { viewModelScope.launch { repository.add(vinyl) } }
    /**
     * Stamps dateUpdated here, so callers need not set it.
     */
    fun updateVinyl(vinyl: Vinyl) { viewModelScope.launch { repository.update(vinyl.copy(dateUpdated = System.currentTimeMillis())) } }
    fun deleteVinyl(vinyl: Vinyl) { viewModelScope.launch { repository.delete(vinyl) } }

    /**
     * Works from the current cached snapshot and updates each matching record in turn within one
     * coroutine. Ids that are not in the snapshot are skipped.
     */
    fun bulkSetOwner(ids: Set<Long>, owner: String?) {
        viewModelScope.launch {
            allVinyls.value.filter { it.id in ids }.forEach { v ->
                repository.update(v.copy(owner = owner))
            }
        }
    }

    /**
     * Lets ViewModelProvider build this view model with its repository argument. Requesting any
     * other class throws IllegalArgumentException.
     */
    class Factory(private val repository: CollectionRepository) : ViewModelProvider.Factory {
        @Suppress("UNCHECKED_CAST")
        override fun <T : ViewModel> create(modelClass: Class<T>): T {
            if (modelClass.isAssignableFrom(CollectionViewModel::class.java)) return CollectionViewModel(repository) as T
            throw IllegalArgumentException("Unknown ViewModel class: ${modelClass.name}")
        }
    }
}
