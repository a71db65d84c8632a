/*
 * Shows an owner picker inside an exposed dropdown menu box: a read-only field showing the chosen
 * owner, with a menu that lists each user name. The selected owner and the open/closed flag are
 * MutableState objects owned by the caller. This function only ever closes the menu, so the
 * caller's box must be the one that opens it.
 */
package com.solvavex.collection.ui.screens.add

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.ExposedDropdownMenuBoxScope
import androidx.compose.material3.ExposedDropdownMenuDefaults
import androidx.compose.material3.MenuAnchorType
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier

/**
 * Declared on ExposedDropdownMenuBoxScope because menuAnchor and ExposedDropdownMenu are only
 * available inside that scope.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
@Suppress("LongMethod")
internal fun ExposedDropdownMenuBoxScope.AddVinylOwnerDropdown(
    ownerState: MutableState<String>,
    ownerExpandedState: MutableState<Boolean>,
    users: List<String>
) {
    // An empty owner string leaves the field blank, so the placeholder shows instead.
    val ownerText = ownerState.value
    // Read-only field: the owner can only be picked from the menu
    OutlinedTextField(
        value = ownerText,
        onValueChange = {},
        readOnly = true,
        label = { Text("Propriétaire") },
        placeholder = { Text("Choisir un propriétaire") },
        modifier = Modifier.fillMaxWidth().menuAnchor(MenuAnchorType.PrimaryNotEditable),
        trailingIcon = {
            ExposedDropdownMenuDefaults.TrailingIcon(expanded = ownerExpandedState.value)
        }
    )
    // Dismissing the menu, for example by tapping outside it, only closes it and leaves the owner
    // unchanged.
    ExposedDropdownMenu(
        expanded = ownerExpandedState.value,
        onDismissRequest = { ownerExpandedState.value = false }
    ) {
        // Clicking a name stores it and closes the menu. An empty list opens a menu with no items.
        users.forEach { user ->
            DropdownMenuItem(
                text = { Text(user) },
                onClick = {
                    ownerState.value = user
                    ownerExpandedState.value = false
                }
            )
        }
    }
}
