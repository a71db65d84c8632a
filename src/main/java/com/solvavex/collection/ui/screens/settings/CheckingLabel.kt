/*
 * Shows a row label whose text follows a shared boolean: a checking message while true, a save-id
 * prompt otherwise.
 */
package com.solvavex.collection.ui.screens.settings

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

internal class CheckingLabel(private val checkingId: MutableState<Boolean>) {
  @Composable
  fun RowScope.Label() {
    // Reading the state's value here recomposes the label whenever it flips.
    Text(if (checkingId.value) "Vérification…" else "Enregistrer l'id")
  }
}
