package com.solvavex.collection.ui.screens.scan

import com.solvavex.collection.data.local.VinylStatus
import com.solvavex.collection.remote.discogs.DiscogsSearchResult

/** État UI du scan. Pas Android → testable. */
data class ScanUiState(
    val mode: ScanMode = ScanMode.BARCODE,
    /** Dernier code-barres lu. */
    val barcode: String? = null,
    val searching: Boolean = false,
    /** Identification de pochette en cours. */
    val identifying: Boolean = false,
    /** Résultats trouvés. */
    val results: List<DiscogsSearchResult> = emptyList(),
    val error: String? = null,
    /** Statut choisi par release à l'ajout rapide. */
    val addedStatus: Map<Long, VinylStatus> = emptyMap(),
) {
    /** Un scan est en cours (recherche ou identification). */
    val busy: Boolean get() = searching || identifying
}
