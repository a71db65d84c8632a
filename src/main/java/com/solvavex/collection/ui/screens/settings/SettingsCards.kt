package com.solvavex.collection.ui.screens.settings

import android.content.Context
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.text.input.VisualTransformation
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import com.solvavex.collection.VinylApplication
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/** Carte « Connexion FTP » : serveur, identifiants, puis l'id de collection, vérifié sur le serveur. */
@Composable
internal fun ConnectionCard(
    idDraft: MutableState<String>, scope: CoroutineScope, app: VinylApplication,
    ftpUrlDraft: MutableState<String>, ftpUserDraft: MutableState<String>, ftpPassDraft: MutableState<String>,
    model: SettingsViewModel, ftpUrl: String, ftpUser: String, ftpPass: String,
    collectionId: String, checkingId: MutableState<Boolean>, idExists: MutableState<Boolean>,
    pendingIdCheck: MutableState<String?>,
) {
    Column(Modifier.fillMaxWidth().padding(16.dp), verticalArrangement = Arrangement.spacedBy(12.dp)) {
        Text("Connexion FTP", style = MaterialTheme.typography.titleMedium)
        Field(ftpUrlDraft, "Serveur FTP")
        Field(ftpUserDraft, "Utilisateur FTP")
        Field(ftpPassDraft, "Mot de passe FTP", password = true)
        Button(
            onClick = { model.saveFtp(ftpUrlDraft.value, ftpUserDraft.value, ftpPassDraft.value) },
            modifier = Modifier.fillMaxWidth(),
            enabled = ftpUrlDraft.value != ftpUrl || ftpUserDraft.value != ftpUser || ftpPassDraft.value != ftpPass,
        ) { Text("Enregistrer FTP") }
        Field(idDraft, "Id de collection")
        // The id is saved only once the dialog that reports the check is confirmed.
        Button(
            onClick = {
                checkingId.value = true
                scope.launch { IdCheck(app, idDraft, checkingId, idExists, pendingIdCheck).check() }
            },
            modifier = Modifier.fillMaxWidth(),
            enabled = !checkingId.value && idDraft.value.isNotBlank() && idDraft.value.trim() != collectionId,
        ) { with(CheckingLabel(checkingId)) { Label() } }
    }
}

@Composable
private fun Field(state: MutableState<String>, label: String, password: Boolean = false) {
    OutlinedTextField(
        value = state.value, onValueChange = { state.value = it }, modifier = Modifier.fillMaxWidth(),
        label = { Text(label) }, singleLine = true,
        visualTransformation = if (password) PasswordVisualTransformation() else VisualTransformation.None,
    )
}

@Composable
internal fun IdConfirmButton(viewModel: SettingsViewModel, id: String, pendingIdCheck: MutableState<String?>, idExists: MutableState<Boolean>) {
    TextButton(onClick = {
        viewModel.saveCollectionId(id)
        pendingIdCheck.value = null
    }) { Text(if (idExists.value) "Rejoindre" else "Créer") }
}

@Composable
internal fun IdDismissButton(pendingIdCheck: MutableState<String?>) {
    TextButton(onClick = { pendingIdCheck.value = null }) { Text("Annuler") }
}

@Composable
internal fun IdTitle(idExists: MutableState<Boolean>) {
    Text(if (idExists.value) "Collection trouvée" else "Nouvelle collection")
}

@Composable
internal fun IdText(id: String, idExists: MutableState<Boolean>) {
    Text(
        if (idExists.value) "La collection « $id » existe déjà sur le serveur : l'utiliser sur cet appareil ?"
        else "Aucune collection « $id » sur le serveur : elle y sera créée à la prochaine modification.",
    )
}

/** Carte « Prix » : mise à jour des prix au démarrage. */
@Composable
internal fun PricesCard(viewModel: SettingsViewModel, autoRefreshPrices: Boolean) {
    Row(Modifier.fillMaxWidth().padding(16.dp), verticalAlignment = Alignment.CenterVertically) {
        Column(Modifier.weight(1f)) {
            Text("Prix", style = MaterialTheme.typography.titleMedium)
            Text("Mettre à jour les prix au démarrage", style = MaterialTheme.typography.bodySmall)
        }
        Switch(checked = autoRefreshPrices, onCheckedChange = AutoRefreshPricesReference(viewModel)::invoke)
    }
}

/** Carte « Données » : taille de la collection, et la vider (avant un import, par exemple). */
@Composable
internal fun DataCard(context: Context, message: MutableState<String?>) {
    val repository = (context.applicationContext as VinylApplication).collectionRepository
    val count by remember { repository.vinylCount() }.collectAsStateWithLifecycle(0)
    val scope = rememberCoroutineScope()
    var confirm by remember { mutableStateOf(false) }
    Column(Modifier.fillMaxWidth().padding(16.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
        Text("Données", style = MaterialTheme.typography.titleMedium)
        Text("$count disques dans la collection")
        OutlinedButton(onClick = { confirm = true }, Modifier.fillMaxWidth(), enabled = count > 0) {
            Text("Vider la collection")
        }
    }
    if (confirm) {
        AlertDialog(
            onDismissRequest = { confirm = false },
            confirmButton = {
                TextButton(onClick = {
                    confirm = false
                    scope.launch { repository.clearAll(); message.value = "Collection vidée" }
                }) { Text("Vider") }
            },
            dismissButton = { TextButton(onClick = { confirm = false }) { Text("Annuler") } },
            title = { Text("Vider la collection ?") },
            text = { Text("Tous les disques seront supprimés, ici et sur le serveur FTP s'il est configuré.") },
        )
    }
}
