package com.solvavex.collection.ui.screens.search

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.AddCircle
import androidx.compose.material.icons.filled.FavoriteBorder
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import coil.compose.AsyncImage
import com.solvavex.collection.data.local.VinylStatus
import com.solvavex.collection.remote.discogs.DiscogsSearchResult

/**
 * Ligne d'un résultat Discogs (recherche et scan) : pochette, titre, année · format · pays, la marque
 * "déjà dans la collection" et l'ajout direct comme possédé ou souhaité. Un clic ouvre le détail.
 */
@Composable
internal fun SearchResultRow(
    result: DiscogsSearchResult,
    addedStatus: VinylStatus?,
    existingStatus: VinylStatus?,
    onAddWithStatus: (VinylStatus) -> Unit,
    onClick: () -> Unit,
) {
    Row(
        Modifier.fillMaxWidth().clickable(onClick = onClick).padding(horizontal = 12.dp, vertical = 8.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        AsyncImage(model = result.thumb ?: result.coverImage, contentDescription = null, modifier = Modifier.size(56.dp))
        Column(Modifier.weight(1f).padding(horizontal = 12.dp)) {
            Text(result.title, style = MaterialTheme.typography.titleSmall, maxLines = 2, overflow = TextOverflow.Ellipsis)
            Text(
                listOfNotNull(result.year, result.format.joinToString(", ").ifBlank { null }, result.country).joinToString(" · "),
                style = MaterialTheme.typography.bodySmall,
                color = MaterialTheme.colorScheme.onSurfaceVariant,
            )
            val mark = when {
                addedStatus != null -> "Ajouté : ${statusLabel(addedStatus)}"
                existingStatus != null -> "Déjà dans la collection (${statusLabel(existingStatus)})"
                else -> null
            }
            if (mark != null) Text(mark, style = MaterialTheme.typography.labelMedium, color = MaterialTheme.colorScheme.primary)
        }
        if (addedStatus == null && existingStatus == null) {
            IconButton(onClick = { onAddWithStatus(VinylStatus.POSSEDE) }) { Icon(Icons.Filled.AddCircle, "Ajouter comme possédé") }
            IconButton(onClick = { onAddWithStatus(VinylStatus.SOUHAITE) }) { Icon(Icons.Filled.FavoriteBorder, "Ajouter comme souhaité") }
        }
    }
}

internal fun statusLabel(status: VinylStatus) = when (status) {
    VinylStatus.POSSEDE -> "possédé"
    VinylStatus.SOUHAITE -> "souhaité"
    VinylStatus.DISPONIBLE -> "disponible"
}
