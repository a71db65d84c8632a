/*
 * Renders one Discogs result as a row followed by a divider in a lazy list, taking the quick-add
 * status from UI state and the existing collection status from the view model.
 */
package com.solvavex.collection.ui.screens.search

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.HorizontalDivider
import androidx.compose.runtime.Composable

import com.solvavex.collection.data.detectSupport
import com.solvavex.collection.data.local.VinylStatus
import com.solvavex.collection.remote.discogs.DiscogsSearchResult

/**
 * Item de liste d'un résultat Discogs : SearchResultRow suivi d'un HorizontalDivider.
 * [index] est la position de l'item dans [items], [state] l'état UI courant.
 */
@Composable
internal fun LazyItemScope.SearchResultItem(
    index: Int,
    items: List<DiscogsSearchResult>,
    viewModel: SearchViewModel,
    onOpenResult: (kind: String, discogsId: Long) -> Unit,
    state: SearchUiState,
) {
    // Index must lie within items, or the lookup throws.
    val result = items[index]
    // existingStatus matches on title plus the support detected from the result; a click sends
    // "master" only for that exact type, otherwise "release", the same choice OpenResultAction
    // makes.
    SearchResultRow(
        result = result,
        addedStatus = state.addedStatus[result.id],
        existingStatus = viewModel.existingStatus(
            result.title, result.detectSupport()
        ),
        onAddWithStatus = { viewModel.addDirect(result, it) },
        onClick = {
            onOpenResult(
                if (result.type == "master") "master" else "release",
                result.id,
            )
        },
    )
    HorizontalDivider()
}
