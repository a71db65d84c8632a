/*
 * Adapts one search result into a status callback: calling it with a VinylStatus passes that
 * result and status to SearchViewModel.addDirect.
 */
package com.solvavex.collection.ui.screens.search

import com.solvavex.collection.data.local.VinylStatus
import com.solvavex.collection.remote.discogs.DiscogsSearchResult

/** Ajout direct d'un résultat avec le statut choisi. */
internal class AddDirectAction(private val viewModel: SearchViewModel, private val result: DiscogsSearchResult) : (VinylStatus) -> Unit {
    override fun invoke(status: VinylStatus) {
        viewModel.addDirect(result, status)
    }
}
