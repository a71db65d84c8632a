package com.solvavex.collection.ui.navigation

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composer
import androidx.compose.runtime.isTraceInProgress
import androidx.compose.runtime.traceEventEnd
import androidx.compose.runtime.traceEventStart
import androidx.navigation.NavBackStackEntry

import com.solvavex.collection.ui.screens.settings.SettingsScreen
import com.solvavex.collection.ui.screens.settings.SettingsViewModel

/**
 * Settings destination; the animation scope and back stack entry are unused, and the screen
 * receives only its view model.
 */
internal class SettingsRoute(
    private val settingsViewModel: SettingsViewModel
) : Function4<AnimatedContentScope, NavBackStackEntry, Composer, Int, Unit> {
    override fun invoke(scope: AnimatedContentScope, entry: NavBackStackEntry, composer: Composer, i: Int) {
        // A trace section opens only while tracing is active. The same check after the screen call
        // ends it, so begin and end stay paired.
        if (isTraceInProgress()) {
            traceEventStart(-1019903152, i, -1, "com.solvavex.collection.ui.navigation.AppNavigation.<anonymous>.<anonymous>.<anonymous>.<anonymous>.<anonymous>.<anonymous> (AppNavigation.kt:235)")
        }
        SettingsScreen(viewModel = settingsViewModel, composer = composer, changed = SettingsViewModel.`$stable`)
        if (isTraceInProgress()) {
            traceEventEnd()
        }

    }
}
