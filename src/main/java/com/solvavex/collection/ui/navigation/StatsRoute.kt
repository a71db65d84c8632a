/*
 * Shows the statistics screen for its navigation destination, handing it the StatsViewModel this
 * route was built with, the same instance on every pass.
 */
package com.solvavex.collection.ui.navigation

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry

import com.solvavex.collection.ui.screens.stats.StatsScreen
import com.solvavex.collection.ui.screens.stats.StatsViewModel

internal class StatsRoute(
    private val statsViewModel: StatsViewModel
) {
    @Composable
    operator fun invoke(scope: AnimatedContentScope, entry: NavBackStackEntry) {
        StatsScreen(viewModel = statsViewModel)

    }
}
