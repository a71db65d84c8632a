package com.solvavex.collection.ui.screens.search

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import com.solvavex.collection.remote.discogs.DiscogsSearchResult
import com.solvavex.collection.ui.components.FilterRow
import com.solvavex.collection.ui.components.SearchField

/**
 * Onglet "recherche" : requête texte ou code-barres sur Discogs, filtres vinyle / CD / Europe, et la
 * liste des résultats, chacun ajoutable directement ou ouvert en détail par [onDetail] (type, id).
 */
@Composable
fun SearchScreen(viewModel: SearchViewModel, onDetail: (String, Long) -> Unit) {
    val state by viewModel.state.collectAsStateWithLifecycle()
    val results by viewModel.results.collectAsStateWithLifecycle()
    val filters by viewModel.filters.collectAsStateWithLifecycle()
    var query by rememberSaveable { mutableStateOf("") }

    Column(Modifier.fillMaxSize()) {
        SearchField(
            query = query,
            onQueryChange = { query = it },
            placeholder = "Artiste, album ou code-barres…",
            modifier = Modifier.padding(horizontal = 16.dp, vertical = 8.dp),
            onSearch = { viewModel.search(query) },
        )
        FilterRow(
            filters = filters,
            onVinyls = { viewModel.setFilters { it.copy(vinyls = !it.vinyls) } },
            onCds = { viewModel.setFilters { it.copy(cds = !it.cds) } },
            onEuropeOnly = { viewModel.setFilters { it.copy(europeOnly = !it.europeOnly) } },
        )
        val message = when {
            state.error != null -> state.error
            state.hasSearched && !state.loading && results.isEmpty() -> "Aucun résultat"
            else -> null
        }
        when {
            state.loading -> Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) { CircularProgressIndicator() }
            message != null -> Text(
                message,
                Modifier.padding(16.dp),
                color = if (state.error != null) MaterialTheme.colorScheme.error else MaterialTheme.colorScheme.onSurfaceVariant,
            )
            else -> LazyColumn(Modifier.fillMaxSize()) {
                // A master and a release may share a numeric id, so the key holds both.
                items(
                    results.size,
                    key = ItemKeyProvider({ (it as DiscogsSearchResult).let { r -> "${r.type}/${r.id}" } }, results),
                    contentType = ItemContentTypeProvider(NullItemKey, results),
                ) { index -> SearchResultItem(index, results, viewModel, onDetail, state) }
            }
        }
    }
}
