/*
 * Renders the API keys card as two masked text fields, each with its own save button. Each field
 * edits a draft state shared with the caller, and each button compares that draft with the stored
 * value exposed by the matching state to decide whether saving is allowed. A click hands the draft
 * to the view model and then resets the draft from the stored state.
 */
package com.solvavex.collection.ui.screens.settings

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.unit.dp

/**
 * Contenu de la carte « Clés API » : un champ masqué suivi d'un bouton d'enregistrement,
 * d'abord pour le token Discogs, puis pour la clé API Gemini.
 *
 * Les [discogsDraft] et [geminiDraft] sont les états partagés avec l'écran appelant : les
 * modifier ici met à jour les mêmes brouillons.
 */
internal class SettingsApiKeysContent(
    private val discogsDraft: MutableState<String>,
    private val viewModel: SettingsViewModel,
    private val discogsToken: State<String>,
    private val geminiDraft: MutableState<String>,
    private val geminiApiKey: State<String>,
) {
    /**
     * Each draft and stored value is read here during composition, so any change to them
     * recomposes this block and recomputes both enabled flags.
     */
    @Composable
    operator fun invoke(cardScope: ColumnScope) {
        Column(
            modifier = Modifier.fillMaxWidth().padding(16.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp),
        ) {
            Text("Clés API", style = MaterialTheme.typography.titleMedium)
            // The password transformation only masks the displayed characters; discogsDraft still
            // holds the plain text.
            OutlinedTextField(
                value = discogsDraft.value,
                onValueChange = { discogsDraft.value = it },
                modifier = Modifier.fillMaxWidth(),
                label = { Text("Token Discogs") },
                visualTransformation = PasswordVisualTransformation(),
                keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Password),
                singleLine = true,
            )
            // With "abc" stored, a draft of "abc" or "   " disables the button and "abcd" enables
            // it.
            val discogsChanged = !discogsDraft.value.isBlank() &&
                discogsDraft.value != discogsToken.value
            // The draft is reset to whatever discogsToken holds when the click runs, which is
            // still the old token unless saveDiscogsToken updates that state before returning.
            Button(
                onClick = {
                    viewModel.saveDiscogsToken(discogsDraft.value)
                    discogsDraft.value = discogsToken.value
                },
                modifier = Modifier.fillMaxWidth(),
                enabled = discogsChanged,
                content = { Text("Sauvegarder") },
            )
            OutlinedTextField(
                value = geminiDraft.value,
                onValueChange = { geminiDraft.value = it },
                modifier = Modifier.fillMaxWidth(),
                label = { Text("Clé API Gemini") },
                visualTransformation = PasswordVisualTransformation(),
                keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Password),
                singleLine = true,
            )
            // There is no blank check here, so with "k1" stored, clearing the field enables the
            // button and saves an empty key.
            val geminiChanged = geminiDraft.value != geminiApiKey.value
            // As with Discogs, the reset reads geminiApiKey right after the save call.
            Button(
                onClick = {
                    viewModel.saveGeminiApiKey(geminiDraft.value)
                    geminiDraft.value = geminiApiKey.value
                },
                modifier = Modifier.fillMaxWidth(),
                enabled = geminiChanged,
                content = { Text("Sauvegarder") },
            )
        }
    }
}
