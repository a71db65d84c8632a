/*
 * Shows the settings screen for its navigation destination, handing it the SettingsViewModel this
 * route was built with.
 */
package com.solvavex.collection.ui.navigation

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry

import com.solvavex.collection.ui.screens.settings.SettingsScreen
import com.solvavex.collection.ui.screens.settings.SettingsViewModel

internal class SettingsRoute(
    private val settingsViewModel: SettingsViewModel
) {
    @Composable
    operator fun invoke(scope: AnimatedContentScope, entry: NavBackStackEntry) {
        // The same view model instance is passed on every pass.
        SettingsScreen(viewModel = settingsViewModel)

    }
}
