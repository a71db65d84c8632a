package com.solvavex.collection.ui.screens.shared

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import com.solvavex.collection.data.local.Vinyl

@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun SharedCollectionsScreen(viewModel: SharedCollectionsViewModel) {
    val state by viewModel.state.collectAsStateWithLifecycle()
    val context = LocalContext.current
    var targetId by rememberSaveable { mutableStateOf("") }
    // The granted family whose collection the dialog shows.
    var openFamily by remember { mutableStateOf<String?>(null) }

    Scaffold(
        topBar = {
            TopAppBar(
                title = { Text("Partages") },
                actions = { TextButton(onClick = viewModel::refresh) { Text("Rafraîchir") } },
            )
        },
    ) { padding ->
        Column(
            modifier = Modifier
                .fillMaxSize()
                .padding(padding)
                .verticalScroll(rememberScrollState())
                .padding(16.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp),
        ) {
            Text("Ma collection : ${state.me}", style = MaterialTheme.typography.titleMedium)
            Text("Disques : ${state.myVinylCount}")
            if (state.loading) CircularProgressIndicator()
            state.error?.let { Text(it, color = MaterialTheme.colorScheme.error) }
            state.message?.let { message ->
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Text(message, Modifier.weight(1f), color = MaterialTheme.colorScheme.primary)
                    TextButton(onClick = viewModel::clearMessage) { Text("OK") }
                }
            }

            Text("Demandes reçues", style = MaterialTheme.typography.titleSmall)
            if (state.incomingRequests.isEmpty()) Text("Aucune demande")
            state.incomingRequests.forEach { id ->
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Text("Demande de $id", Modifier.weight(1f))
                    TextButton(onClick = { viewModel.acceptRequest(id) }) { Text("Accepter") }
                    TextButton(onClick = { viewModel.refuseRequest(id) }) { Text("Refuser") }
                }
            }

            Text("Familles", style = MaterialTheme.typography.titleSmall)
            if (state.sharedFamilies.isEmpty()) Text("Aucun partage")
            state.sharedFamilies.forEach { family ->
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Column(Modifier.weight(1f)) {
                        Text(family.name)
                        Text(
                            if (family.granted) "Partage accordé" else "Demande envoyée",
                            style = MaterialTheme.typography.bodySmall,
                        )
                    }
                    if (family.granted) {
                        TextButton(onClick = { openFamily = family.id }) { Text("Voir") }
                        TextButton(onClick = { viewModel.unshare(family.id) }) { Text("Retirer") }
                    } else {
                        TextButton(onClick = { viewModel.cancelRequest(family.id) }) { Text("Annuler") }
                    }
                }
            }

            OutlinedTextField(
                value = targetId,
                onValueChange = { targetId = it },
                label = { Text("Code d'une autre collection") },
                singleLine = true,
                modifier = Modifier.fillMaxWidth(),
            )
            Button(
                onClick = { viewModel.requestShare(targetId.trim()); targetId = "" },
                enabled = targetId.isNotBlank(),
            ) { Text("Demander le partage") }
        }
    }

    openFamily?.let { id ->
        // null while the download runs; empty when the collection could not be opened.
        val vinyls by produceState<List<Vinyl>?>(null, id) { value = viewModel.familyVinyls(context, id).orEmpty() }
        AlertDialog(
            onDismissRequest = { openFamily = null },
            title = { Text("Collection $id") },
            text = {
                val list = vinyls
                when {
                    list == null -> CircularProgressIndicator()
                    list.isEmpty() -> Text("Aucun disque à afficher.")
                    else -> Column(Modifier.verticalScroll(rememberScrollState())) {
                        list.forEach { Text("${it.artist} – ${it.title}") }
                    }
                }
            },
            confirmButton = { TextButton(onClick = { openFamily = null }) { Text("Fermer") } },
        )
    }
}
