/*
 * Renders the collection screen body: a search field, a row of status chips, a horizontally
 * scrolling row of dropdown filters and sorting, then either an empty state or a lazy list of
 * records. It keeps no state of its own. Every filter change goes straight to a view model setter.
 * Selection and detail navigation are reported through callbacks to the caller, which owns
 * selectedIds and selectionMode.
 */
package com.solvavex.collection.ui.screens.collection

import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.rememberScrollState
import androidx.compose.material3.FilterChip
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.solvavex.collection.data.local.Vinyl
import com.solvavex.collection.ui.components.SearchField

/**
 * The caller passes in everything, which is the unfiltered list and is used only by the header,
 * and vinyls, which is the already filtered list that the rows display.
 */
@Composable
internal fun CollectionScreenContent(
    viewModel: CollectionViewModel,
    filters: CollectionFilters,
    everything: List<Vinyl>,
    users: List<String>,
    me: String,
    vinyls: List<Vinyl>,
    genres: List<String>,
    years: List<Int>,
    supports: List<String>,
    groups: List<String>,
    owners: List<String>,
    selectionMode: Boolean,
    selectedIds: Set<Long>,
    padding: PaddingValues,
    onDetailChange: (Long) -> Unit,
    onSelectedIdsChange: (Set<Long>) -> Unit,
    onSelectionModeChange: (Boolean) -> Unit,
) {
    Column(Modifier.fillMaxSize().padding(padding)) {
        SearchField(
            query = filters.query,
            onQueryChange = viewModel::setQuery,
            placeholder = "Rechercher artiste, titre, genre, label, EAN…",
            modifier = Modifier.padding(horizontal = 16.dp, vertical = 4.dp),
        )

        Row(
            modifier = Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 4.dp),
            horizontalArrangement = Arrangement.spacedBy(8.dp),
        ) {
            // The three statuses are listed explicitly, so this line fixes the chip order, and a
            // chip shows as selected when filters.status equals it.
            listOf(StatusFilter.TOUS, StatusFilter.POSSEDE, StatusFilter.SOUHAITE).forEach { value ->
                FilterChip(
                    selected = filters.status == value,
                    onClick = { viewModel.setStatusFilter(value) },
                    label = { Text(value.label) },
                )
            }
        }

        Row(
            modifier =
                Modifier
                    .fillMaxWidth()
                    .horizontalScroll(rememberScrollState())
                    .padding(horizontal = 16.dp, vertical = 4.dp),
            horizontalArrangement = Arrangement.spacedBy(8.dp),
        ) {
            FilterMenu("Genre", filters.genre, genres, viewModel::setGenre)
            // Years are offered as strings and the choice is parsed back with toIntOrNull, so a
            // cleared or non-numeric choice reaches setYear as null.
            FilterMenu("Année", filters.year?.toString(), years.map { it.toString() }) {
                viewModel.setYear(it?.toIntOrNull())
            }
            FilterMenu("Support", filters.support, supports, viewModel::setSupport)
            FilterMenu("Groupe", filters.group, groups, viewModel::setGroup)
            OwnerFilterMenu(
                owners = owners,
                selected = filters.owners,
                users = users,
                onToggle = viewModel::setOwners,
            )
            // The menu works on labels, so the chosen label is matched back to the first SortBy
            // entry with that label; a label matching no entry leaves the sort unchanged.
            FilterMenu(
                "Tri",
                filters.sortBy.label,
                SortBy.entries.map { it.label },
            ) { label -> SortBy.entries.firstOrNull { it.label == label }?.let(viewModel::setSortBy) }
        }

        // An empty result replaces the whole list, so the header is hidden too, even when the
        // search query is blank.
        if (vinyls.isEmpty()) {
            EmptyCollection(filters.query)
        } else {
            LazyColumn(Modifier.fillMaxSize(), contentPadding = PaddingValues(bottom = 88.dp)) {
                // The header shows only with a blank query outside selection mode; its string key
                // cannot clash with the Long ids used by the rows.
                if (filters.query.isBlank() && !selectionMode) {
                    item(key = "accueil") { CollectionHeader(users, me, everything, onDetailChange) }
                }
                // Rows are keyed by id, so ids must be unique within vinyls, since Compose lazy
                // lists reject duplicate keys.
                items(vinyls, key = { it.id }) { vinyl ->
                    VinylItem(
                        vinyl,
                        users,
                        selectionMode,
                        selectedIds,
                        onDetailChange,
                        onSelectedIdsChange,
                        onSelectionModeChange,
                    )
                }
            }
        }
    }
}
