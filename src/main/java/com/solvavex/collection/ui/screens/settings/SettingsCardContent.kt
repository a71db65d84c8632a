/*
 * Renders the settings card body: a form to add a family user, one row per user with a "Perso"
 * checkbox and a remove button, and a dropdown for the default view. The composable keeps no state
 * of its own; the caller owns the draft text, the menu-expanded flag, and the user list and
 * default view states. Every user edit passes a whole new list, built from users.value, to
 * viewModel.saveUsers. Users are matched by name throughout, so the name works as the key.
 */
package com.solvavex.collection.ui.screens.settings

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Button
import androidx.compose.material3.Checkbox
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import com.solvavex.collection.data.local.DefaultView
import com.solvavex.collection.data.local.User

/**
 * Settings card content: family users (add, "Perso" flag, removal) and the default view menu.
 */
@Composable
internal fun ColumnScope.SettingsCardContent(
    newUserDraft: MutableState<String>,
    users: State<List<User>>,
    viewModel: SettingsViewModel,
    defaultViewExpanded: MutableState<Boolean>,
    defaultView: State<DefaultView>,
) {
    Column(
        modifier = Modifier.fillMaxWidth().padding(16.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        Text("Utilisateurs de la famille", style = MaterialTheme.typography.titleMedium)
        Text(
            "Ajoutez les membres de la famille. Cochez « Perso » pour votre propre utilisateur. Chaque vinyle peut être attribué à un propriétaire, et la collection se filtre par utilisateur.",
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            style = MaterialTheme.typography.bodySmall,
        )
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.spacedBy(8.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            OutlinedTextField(
                value = newUserDraft.value,
                onValueChange = { newUserDraft.value = it },
                label = { Text("Nom") },
                singleLine = true,
                modifier = Modifier.weight(1f),
            )
            // The button stays disabled while the draft is blank or only spaces; the click trims
            // the draft before checking it, so "  Léa " is saved as "Léa". The duplicate check is
            // case-sensitive, so "léa" would still be added next to "Léa".
            Button(
                onClick = {
                    val name = newUserDraft.value.trim()
                    // Duplicate names are ignored; the draft is cleared either way
                    if (name.isNotBlank() && users.value.none { it.name == name }) {
                        // The new user goes at the end of the list, so existing users keep their
                        // order.
                        viewModel.saveUsers(users.value + User(name))
                    }
                    newUserDraft.value = ""
                },
                enabled = newUserDraft.value.isNotBlank(),
            ) { Text("Ajouter") }
        }

        // With no users, a placeholder line replaces the rows.
        if (users.value.isEmpty()) {
            Text(
                "Aucun utilisateur défini",
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                style = MaterialTheme.typography.bodySmall,
            )
        } else {
            users.value.forEach { user ->
                Row(
                    modifier = Modifier.fillMaxWidth(),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    // The name takes the remaining width, which pushes the checkbox and remove
                    // button to the row's end.
                    Text(user.name, modifier = Modifier.weight(1f))
                    Row(
                        verticalAlignment = Alignment.CenterVertically,
                    ) {
                        Checkbox(
                            checked = user.isMe,
                            onCheckedChange = { checked ->
                                // Only one user can be flagged as "Perso"
                                viewModel.saveUsers(
                                    users.value.map {
                                        // Example: with A (Perso) and B, checking B gives A false
                                        // and B true. Unchecking B sets only B to false and leaves
                                        // the others as they were, so it is possible to end up
                                        // with no Perso user.
                                        if (it.name == user.name) it.copy(isMe = checked)
                                        else it.copy(isMe = if (checked) false else it.isMe)
                                    },
                                )
                            },
                        )
                        Text("Perso", style = MaterialTheme.typography.labelSmall)
                    }
                    // Removes every user with this row's name and saves what is left.
                    TextButton(onClick = {
                        viewModel.saveUsers(users.value.filter { it.name != user.name })
                    }) { Text("✕") }
                }
            }
        }

        Text("Affichage par défaut", style = MaterialTheme.typography.titleSmall)
        // Each press flips the menu between open and closed.
        OutlinedButton(
            onClick = { defaultViewExpanded.value = !defaultViewExpanded.value },
            modifier = Modifier.fillMaxWidth(),
        ) {
            // The button text shows the label of the current default view.
            Text(defaultView.value.label)
        }
        // Dismissing the menu by tapping outside it always closes it rather than toggling it.
        DropdownMenu(
            expanded = defaultViewExpanded.value,
            onDismissRequest = { defaultViewExpanded.value = false },
        ) {
            // The items receive the view model and the same expanded flag that this button
            // toggles.
            DefaultViewMenuItems(viewModel, defaultViewExpanded)
        }
    }
}
