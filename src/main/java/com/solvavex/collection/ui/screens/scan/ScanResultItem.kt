/*
 * Renders one Discogs scan result as a lazy list row. It picks the result by index, reads the
 * current UI state for any status an earlier add recorded, and asks the view model for a matching
 * local entry by title and support. It then wires the add and open actions into the row.
 */
package com.solvavex.collection.ui.screens.scan

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.HorizontalDivider
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.runtime.getValue
import com.solvavex.collection.data.detectSupport
import com.solvavex.collection.data.local.VinylStatus
import com.solvavex.collection.remote.discogs.DiscogsSearchResult
import com.solvavex.collection.ui.screens.search.SearchResultRow

internal class ScanResultItem(
    private val items: List<DiscogsSearchResult>,
    private val viewModel: ScanViewModel,
    private val onOpenResult: (String, Long) -> Unit,
    private val state: State<ScanUiState>,
) {
    @Composable
    operator fun invoke(
        scope: LazyItemScope,
        index: Int,
    ) {
        val result = items[index]
        val uiState by state

        // Null until this result's id has an entry in addedStatus.
        val status = uiState.addedStatus[result.id]
        val localStatus = viewModel.existingStatus(result.title, result.detectSupport())

        val onAdd : (( VinylStatus ) -> Unit) = { status -> viewModel.addDirect(result, status) }
        // Only the type "master" opens as a master; every other type opens as a release with the
        // same id.
        val onOpen = { if (result.type == "master") {
             onOpenResult("master", result.id)
        } else {
             onOpenResult("release", result.id)
        } }

        SearchResultRow(result, status, localStatus, onAdd, onOpen)
        HorizontalDivider()

    }
}
