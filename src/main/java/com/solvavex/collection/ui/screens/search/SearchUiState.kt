package com.solvavex.collection.ui.screens.search

import com.solvavex.collection.data.local.VinylStatus
import com.solvavex.collection.remote.discogs.DiscogsSearchResult

/** État UI de la recherche. Pas Android → testable. */
data class SearchUiState(
    val loading: Boolean = false,
    val rawResults: List<DiscogsSearchResult> = emptyList(),
    val error: String? = null,
    val hasSearched: Boolean = false,
    /** Statut choisi par résultat à l'ajout direct (id → statut). */
    val addedStatus: Map<Long, VinylStatus> = emptyMap(),
)
