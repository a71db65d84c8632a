package com.solvavex.collection.ui.screens.settings

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import com.solvavex.collection.data.local.DefaultView

// Content of the default-view dropdown: one entry per view; picking one saves it and closes the menu.
@Composable
internal fun ColumnScope.DefaultViewMenuItems(
    viewModel: SettingsViewModel,
    defaultViewExpanded: MutableState<Boolean>,
) {
    // Entries follow the enum's declaration order, so reordering or adding DefaultView constants
    // changes the menu directly.
    for (view in DefaultView.entries) {
        // The choice is saved before the menu collapses; the click always closes it.
        DropdownMenuItem(
            text = { DefaultViewMenuItemContent(view) },
            onClick = {
                viewModel.saveDefaultView(view)
                defaultViewExpanded.value = false
            },
        )
    }
}

// One entry of the default-view menu: the view's label.
@Composable
internal fun DefaultViewMenuItemContent(view: DefaultView) {
    Text(view.label)
}
