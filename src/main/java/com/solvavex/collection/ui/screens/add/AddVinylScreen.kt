package com.solvavex.collection.ui.screens.add

import android.net.Uri
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.Button
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.ExposedDropdownMenuBox
import androidx.compose.material3.FilterChip
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import coil.compose.AsyncImage
import com.solvavex.collection.data.local.Vinyl
import com.solvavex.collection.data.local.VinylStatus
import com.solvavex.collection.ui.screens.scan.GalleryJpegLoader
import kotlinx.coroutines.launch

/** Ajout à la main : the typed fields, an owner among the family, an optional cover from the gallery. */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun AddVinylScreen(
    members: List<String>,
    defaultOwner: String?,
    onDone: () -> Unit,
    onVinylAdded: (Vinyl, ByteArray?) -> Unit,
) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    var artist by rememberSaveable { mutableStateOf("") }
    var title by rememberSaveable { mutableStateOf("") }
    var year by rememberSaveable { mutableStateOf("") }
    var genre by rememberSaveable { mutableStateOf("") }
    var label by rememberSaveable { mutableStateOf("") }
    var support by rememberSaveable { mutableStateOf("Vinyle") }
    var barcode by rememberSaveable { mutableStateOf("") }
    var status by rememberSaveable { mutableStateOf(VinylStatus.POSSEDE) }
    var notes by rememberSaveable { mutableStateOf("") }
    val ownerState = rememberSaveable { mutableStateOf(defaultOwner.orEmpty()) }
    val ownerExpandedState = remember { mutableStateOf(false) }
    var coverUri by remember { mutableStateOf<Uri?>(null) }
    var coverBytes by remember { mutableStateOf<ByteArray?>(null) }
    val pickCover = rememberLauncherForActivityResult(ActivityResultContracts.GetContent()) { uri ->
        if (uri != null) scope.launch {
            coverBytes = GalleryJpegLoader(context, uri).load()
            coverUri = uri.takeIf { coverBytes != null }
        }
    }

    Scaffold(
        contentWindowInsets = WindowInsets(0, 0, 0, 0),
        topBar = {
            TopAppBar(
                title = { Text("Ajouter un disque") },
                navigationIcon = { IconButton(onClick = onDone) { Icon(Icons.AutoMirrored.Filled.ArrowBack, "Retour") } },
            )
        },
    ) { padding ->
        Column(
            Modifier.fillMaxSize().padding(padding).verticalScroll(rememberScrollState()).padding(16.dp),
            verticalArrangement = Arrangement.spacedBy(8.dp),
        ) {
            Field("Artiste", artist) { artist = it }
            Field("Titre", title) { title = it }
            Field("Année", year) { year = it.filter(Char::isDigit).take(4) }
            Field("Genre", genre) { genre = it }
            Field("Label", label) { label = it }
            Field("Code-barres (EAN)", barcode) { barcode = it.filter(Char::isDigit) }
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                listOf("Vinyle", "CD").forEach { s ->
                    FilterChip(selected = support == s, onClick = { support = s }, label = { Text(s) })
                }
            }
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                listOf(VinylStatus.POSSEDE to "Possédé", VinylStatus.SOUHAITE to "Souhaité").forEach { (s, text) ->
                    FilterChip(selected = status == s, onClick = { status = s }, label = { Text(text) })
                }
            }
            ExposedDropdownMenuBox(
                expanded = ownerExpandedState.value,
                onExpandedChange = { ownerExpandedState.value = it },
            ) {
                AddVinylOwnerDropdown(ownerState, ownerExpandedState, members)
            }
            Field("Notes", notes, singleLine = false) { notes = it }
            Row(horizontalArrangement = Arrangement.spacedBy(12.dp)) {
                OutlinedButton(onClick = { pickCover.launch("image/*") }) {
                    Text(if (coverUri == null) "Choisir une pochette" else "Changer la pochette")
                }
                coverUri?.let { AsyncImage(model = it, contentDescription = "Pochette choisie", modifier = Modifier.size(56.dp)) }
            }
            Button(
                onClick = {
                    onVinylAdded(
                        Vinyl(
                            artist = artist.trim(),
                            title = title.trim(),
                            year = year.toIntOrNull(),
                            genre = genre.trim().ifBlank { null },
                            label = label.trim().ifBlank { null },
                            support = support,
                            barcode = barcode.ifBlank { null },
                            status = status.name,
                            owner = ownerState.value.ifBlank { null },
                            notes = notes.trim().ifBlank { null },
                        ),
                        coverBytes,
                    )
                },
                enabled = artist.isNotBlank() && title.isNotBlank(),
                modifier = Modifier.fillMaxWidth(),
            ) { Text("Enregistrer") }
        }
    }
}

@Composable
private fun Field(label: String, value: String, singleLine: Boolean = true, onChange: (String) -> Unit) {
    OutlinedTextField(value, onChange, Modifier.fillMaxWidth(), label = { Text(label) }, singleLine = singleLine)
}
