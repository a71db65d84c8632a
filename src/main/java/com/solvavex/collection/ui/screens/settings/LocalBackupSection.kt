/*
 * Builds a titled column with two full-width buttons that only start launchers supplied by the
 * caller; what happens with the returned Uri is decided by whoever created them. Both buttons read
 * idDraftState, so they recompose and toggle as that draft text changes.
 */
package com.solvavex.collection.ui.screens.settings

import android.net.Uri
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

// Card content for the local backup: export the database file or import one.
// Both actions are only enabled once an identifier has been entered.
@Composable
internal fun ColumnScope.LocalBackupSection(
    saveLauncher: ManagedActivityResultLauncher<String, Uri?>,
    importLauncher: ManagedActivityResultLauncher<Array<String>, Uri?>,
    idDraftState: MutableState<String>,
) {
    Column(
        modifier = Modifier.fillMaxWidth().padding(16.dp),
        verticalArrangement = Arrangement.spacedBy(8.dp),
    ) {
        Text("Sauvegarde locale", style = MaterialTheme.typography.titleMedium)
        // The file name is the launcher's input. isBlank counts whitespace as empty, so a draft of
        // "  " keeps both buttons disabled.
        OutlinedButton(
            onClick = { saveLauncher.launch("solvavex_collection.db") },
            modifier = Modifier.fillMaxWidth(),
            enabled = !idDraftState.value.isBlank(),
        ) {
            Text("Exporter la base")
        }
        // The launcher receives a one-element array holding this MIME type; how it filters files
        // depends on the launcher's contract.
        OutlinedButton(
            onClick = { importLauncher.launch(arrayOf("application/octet-stream")) },
            modifier = Modifier.fillMaxWidth(),
            enabled = !idDraftState.value.isBlank(),
        ) {
            Text("Importer une base")
        }
    }
}
