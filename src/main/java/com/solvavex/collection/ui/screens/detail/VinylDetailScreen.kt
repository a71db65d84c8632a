package com.solvavex.collection.ui.screens.detail

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import coil.compose.AsyncImage
import com.solvavex.collection.data.local.VinylStatus
import com.solvavex.collection.ui.screens.search.statusLabel

/**
 * Fiche d'une release ou d'un master Discogs ("detail/{type}/{id}") : pochette, infos, pistes, notes,
 * et l'ajout à la collection avec un statut, absent quand le disque y est déjà.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun VinylDetailScreen(viewModel: VinylDetailViewModel, type: String, id: Long, onBack: () -> Unit) {
    LaunchedEffect(type, id) { viewModel.load(type, id) }
    val state by viewModel.state.collectAsStateWithLifecycle()
    val detail = state.detail

    Scaffold(
        topBar = {
            TopAppBar(
                title = { Text(if (type == "master") "Master" else "Release") },
                navigationIcon = { IconButton(onClick = onBack) { Icon(Icons.AutoMirrored.Filled.ArrowBack, "Retour") } },
            )
        },
    ) { padding ->
        if (detail == null) {
            Box(Modifier.fillMaxSize().padding(padding), contentAlignment = Alignment.Center) {
                if (state.loading) CircularProgressIndicator()
                else Text(state.error ?: "", color = MaterialTheme.colorScheme.error)
            }
            return@Scaffold
        }
        Column(
            Modifier.fillMaxSize().padding(padding).verticalScroll(rememberScrollState()).padding(16.dp),
            verticalArrangement = Arrangement.spacedBy(6.dp),
        ) {
            AsyncImage(model = detail.coverUrl, contentDescription = "Pochette", modifier = Modifier.fillMaxWidth(0.6f).aspectRatio(1f).align(Alignment.CenterHorizontally))
            Text(detail.artist, style = MaterialTheme.typography.titleMedium)
            Text(detail.title, style = MaterialTheme.typography.headlineSmall)
            Info("Année", detail.year?.toString())
            Info("Genres", detail.genreSummary)
            Info("Labels", detail.labels.joinToString(", "))
            Info("Formats", detail.formats.joinToString(", "))
            Info("Pays", detail.country)
            when {
                state.existing != null -> Text(
                    "Déjà dans la collection (${statusLabel(state.existing!!)})",
                    color = MaterialTheme.colorScheme.primary,
                )
                state.added -> Text("Ajouté à la collection", color = MaterialTheme.colorScheme.primary)
                else -> Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                    Button(onClick = { viewModel.addToCollection(VinylStatus.POSSEDE) }) { Text("Ajouter (possédé)") }
                    OutlinedButton(onClick = { viewModel.addToCollection(VinylStatus.SOUHAITE) }) { Text("Souhaité") }
                }
            }
            if (detail.tracklist.isNotEmpty()) {
                Text("Pistes", style = MaterialTheme.typography.titleMedium, modifier = Modifier.padding(top = 8.dp))
                detail.tracklist.forEach { track ->
                    Text(listOfNotNull(track.position, track.title, track.duration).joinToString("  "), style = MaterialTheme.typography.bodyMedium)
                }
            }
            if (!detail.notes.isNullOrBlank()) {
                Text("Notes", style = MaterialTheme.typography.titleMedium, modifier = Modifier.padding(top = 8.dp))
                Text(detail.notes, style = MaterialTheme.typography.bodyMedium)
            }
        }
    }
}

@Composable
private fun Info(label: String, value: String?) {
    if (!value.isNullOrBlank()) Text("$label : $value", style = MaterialTheme.typography.bodyMedium)
}
