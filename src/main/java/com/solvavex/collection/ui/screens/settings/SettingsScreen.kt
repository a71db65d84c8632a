/*
 * Shows the settings screen, where stored settings are edited through local drafts and written
 * back through the view model. Each setting read from the view model seeds a draft that resets
 * whenever the stored value changes. The draft collection id is shared by the connection card, the
 * backup section and both file pickers. A backup export or import reports its outcome in a local
 * message. The view model's saved message, when set, is shown instead of that local message and is
 * cleared after a short delay. Setting a pending id shows a confirmation dialog for it.
 */
package com.solvavex.collection.ui.screens.settings

import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Card
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import com.solvavex.collection.VinylApplication
import java.time.LocalDate
import java.time.format.DateTimeFormatter
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun SettingsScreen(viewModel: SettingsViewModel) {
    // The token, key, users and default view are kept as State objects rather than delegated,
    // because the child composables receive the State itself.
    val discogsToken = viewModel.discogsToken.collectAsStateWithLifecycle()
    val geminiApiKey = viewModel.geminiApiKey.collectAsStateWithLifecycle()
    val collectionId by viewModel.collectionId.collectAsStateWithLifecycle()
    val ftpUrl by viewModel.ftpUrl.collectAsStateWithLifecycle()
    val ftpUser by viewModel.ftpUser.collectAsStateWithLifecycle()
    val ftpPass by viewModel.ftpPass.collectAsStateWithLifecycle()
    val users = viewModel.users.collectAsStateWithLifecycle()
    val defaultView = viewModel.defaultView.collectAsStateWithLifecycle()
    val autoRefreshPrices by viewModel.autoRefreshPrices.collectAsStateWithLifecycle()
    val savedMessage by viewModel.savedMessage.collectAsStateWithLifecycle()

    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    val app = context.applicationContext as VinylApplication

    // Keying rememberSaveable on the stored value discards the draft and reseeds it whenever the
    // stored value changes, while unsaved edits survive configuration changes.
    val discogsDraft = rememberSaveable(discogsToken.value) { mutableStateOf(discogsToken.value) }
    val geminiDraft = rememberSaveable(geminiApiKey.value) { mutableStateOf(geminiApiKey.value) }
    // The state holder is kept so it can be passed to child composables, and idDraft is a delegate
    // over that same state for reading here.
    val idDraftState = rememberSaveable(collectionId) { mutableStateOf(collectionId) }
    val idDraft by idDraftState
    val ftpUrlDraft = rememberSaveable(ftpUrl) { mutableStateOf(ftpUrl) }
    val ftpUserDraft = rememberSaveable(ftpUser) { mutableStateOf(ftpUser) }
    val ftpPassDraft = rememberSaveable(ftpPass) { mutableStateOf(ftpPass) }
    val newUserDraft = rememberSaveable { mutableStateOf("") }
    // These flags use plain remember, so unlike the drafts they reset when the activity is
    // recreated.
    val defaultViewExpanded = remember { mutableStateOf(false) }

    val checkingId = remember { mutableStateOf(false) }
    val pendingIdCheck = remember { mutableStateOf<String?>(null) }
    val idExists = remember { mutableStateOf(false) }

    // DataCard receives the holder, while local code assigns through the message delegate, so both
    // write the same message.
    val messageState = remember { mutableStateOf<String?>(null) }
    var message by messageState

    /** Écriture vers l'URI fournie par le SAF ("CreateDocument"). */
    val saveLauncher = rememberLauncherForActivityResult(
        ActivityResultContracts.CreateDocument("application/octet-stream"),
    ) { uri ->
        if (uri != null && idDraft.isNotBlank()) {
            // This scope is tied to the composition, so a write still running is cancelled if the
            // screen leaves composition.
            scope.launch {
                // The launcher callback runs only when the user picked a location and the draft id
                // is not blank. On success the message shows the count returned by writeTo.
                val res = app.backupRepository.writeTo(context, uri, idDraft)
                message = if (res.isSuccess) "Collection sauvegardée (${res.getOrNull()} éléments)"
                else "Échec : ${res.exceptionOrNull()?.message ?: "erreur"}"
            }
        }
    }

    /** Lecture depuis l'URI fournie par le SAF ("OpenDocument"). */
    val importLauncher = rememberLauncherForActivityResult(
        ActivityResultContracts.OpenDocument(),
    ) { uri ->
        if (uri != null && idDraft.isNotBlank()) {
            // Importing takes two steps: readFrom parses the file into a payload, then merge
            // applies it to the current draft id.
            scope.launch {
                val res = app.backupRepository.readFrom(context, uri)
                if (res.isSuccess) {
                    val payload = res.getOrThrow()
                    // merge is wrapped in runCatching so that a thrown exception becomes an error
                    // message. return@launch then skips the success message.
                    val imported = runCatching { app.backupRepository.merge(payload, idDraft) }
                        .getOrElse { message = "Échec import : ${it.message ?: "erreur"}"; return@launch }
                    message = "Importé : ${imported.importedAlbums} albums (${imported.importedUsers} users)"
                } else {
                    // A failed read reports the exception text, or a generic word when that text
                    // is null.
                    message = "Échec import : ${res.exceptionOrNull()?.message ?: "erreur"}"
                }
            }
        }
    }

    // Keying the effect on savedMessage restarts it on every new message and cancels the previous
    // delay. Each message therefore stays for 2.5 seconds after its own arrival before
    // clearMessage runs. A null value does nothing.
    LaunchedEffect(savedMessage) {
        if (savedMessage != null) {
            delay(2500)
            viewModel.clearMessage()
        }
    }

    Scaffold(
        topBar = { TopAppBar(title = { Text("Paramètres") }) },
    ) { padding ->
        Column(
            modifier = Modifier
                .fillMaxSize()
                .padding(padding)
                .verticalScroll(rememberScrollState())
                .padding(16.dp),
            verticalArrangement = Arrangement.spacedBy(16.dp),
        ) {
            // A saved message from the view model takes precedence over the local backup message
            // while both are set.
            val current = savedMessage ?: message
            if (current != null) {
                Text(
                    current,
                    color = MaterialTheme.colorScheme.primary,
                    style = MaterialTheme.typography.titleSmall,
                )
            }

            // === Connexion FTP ===
            Card {
                // The draft and flag state holders are passed down whole, so the card can both
                // read and change them, including setting pendingIdCheck.
                ConnectionCard(
                    idDraft = idDraftState, scope = scope, app = app,
                    ftpUrlDraft = ftpUrlDraft, ftpUserDraft = ftpUserDraft, ftpPassDraft = ftpPassDraft,
                    model = viewModel, ftpUrl = ftpUrl, ftpUser = ftpUser, ftpPass = ftpPass,
                    collectionId = collectionId, checkingId = checkingId, idExists = idExists,
                    pendingIdCheck = pendingIdCheck,
                )
            }

            // === Utilisateurs ===
            Card {
                SettingsCardContent(newUserDraft, users, viewModel, defaultViewExpanded, defaultView)
            }

            // === Backup ===
            Card {
                // The section receives the same id state that the launcher callbacks read, so the
                // id typed here decides where exports and imports apply.
                LocalBackupSection(saveLauncher, importLauncher, idDraftState)
            }

            // === Prix ===
            Card {
                PricesCard(viewModel, autoRefreshPrices)
            }

            // === Clés API ===
            Card {
                // SettingsApiKeysContent returns a function, which is invoked with the Card's
                // column scope as its receiver.
                SettingsApiKeysContent(discogsDraft, viewModel, discogsToken, geminiDraft, geminiApiKey)(this)
            }

            // === Données ===
            Card {
                DataCard(context, messageState)
            }

            // If parsing or formatting throws, runCatching falls back to the unformatted literal,
            // so the label always has a date string.
            val versionDate = runCatching {
                LocalDate.parse("2026-08-19")
                    .format(DateTimeFormatter.ofPattern("dd-MM-yyyy"))
            }.getOrDefault("2026-08-19")
            Text(
                text = "Version 1.9.16 · publiée le $versionDate",
                style = MaterialTheme.typography.bodySmall,
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                textAlign = TextAlign.Center,
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(vertical = 4.dp),
            )
        }

        // The dialog is shown only while an id is pending. Dismissing it clears pendingIdCheck,
        // which removes the dialog on the next recomposition.
        pendingIdCheck.value?.let { id ->
            AlertDialog(
                onDismissRequest = { pendingIdCheck.value = null },
                confirmButton = { IdConfirmButton(viewModel, id, pendingIdCheck, idExists) },
                dismissButton = { IdDismissButton(pendingIdCheck) },
                title = { IdTitle(idExists) },
                text = { IdText(id, idExists) },
            )
        }
    }
}
