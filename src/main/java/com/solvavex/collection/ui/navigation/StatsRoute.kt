package com.solvavex.collection.ui.navigation

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composer
import androidx.compose.runtime.isTraceInProgress
import androidx.compose.runtime.traceEventEnd
import androidx.compose.runtime.traceEventStart
import androidx.navigation.NavBackStackEntry

import com.solvavex.collection.ui.screens.stats.StatsScreen
import com.solvavex.collection.ui.screens.stats.StatsViewModel

/**
 * Stats destination; the animation scope and back stack entry are not used, only the view model is
 * passed on.
 */
internal class StatsRoute(
    private val statsViewModel: StatsViewModel
) : Function4<AnimatedContentScope, NavBackStackEntry, Composer, Int, Unit> {
    override fun invoke(scope: AnimatedContentScope, entry: NavBackStackEntry, composer: Composer, i: Int) {
        // A trace section opens only while tracing is active. The matching check below closes it,
        // so start and end stay paired.
        if (isTraceInProgress()) {
            traceEventStart(2120672718, i, -1, "com.solvavex.collection.ui.navigation.AppNavigation.<anonymous>.<anonymous>.<anonymous>.<anonymous>.<anonymous>.<anonymous> (AppNavigation.kt:233)")
        }
        StatsScreen(viewModel = statsViewModel, composer = composer, changed = 0)
        if (isTraceInProgress()) {
            traceEventEnd()
        }

    }
}
