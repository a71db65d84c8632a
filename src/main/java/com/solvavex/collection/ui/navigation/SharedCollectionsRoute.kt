package com.solvavex.collection.ui.navigation

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composer
import androidx.compose.runtime.isTraceInProgress
import androidx.compose.runtime.traceEventEnd
import androidx.compose.runtime.traceEventStart
import androidx.navigation.NavBackStackEntry

import com.solvavex.collection.ui.screens.shared.SharedCollectionsScreen
import com.solvavex.collection.ui.screens.shared.SharedCollectionsViewModel

/**
 * Shared collections destination; the animation scope and back stack entry are unused, and the
 * screen gets only its view model.
 */
internal class SharedCollectionsRoute(
    private val sharedViewModel: SharedCollectionsViewModel
) : Function4<AnimatedContentScope, NavBackStackEntry, Composer, Int, Unit> {
    override fun invoke(scope: AnimatedContentScope, entry: NavBackStackEntry, composer: Composer, i: Int) {
        // A trace section opens only while tracing is active. The identical check after the screen
        // call closes it, keeping the pair balanced.
        if (isTraceInProgress()) {
            traceEventStart(-1597098865, i, -1, "com.solvavex.collection.ui.navigation.AppNavigation.<anonymous>.<anonymous>.<anonymous>.<anonymous>.<anonymous>.<anonymous> (AppNavigation.kt:234)")
        }
        SharedCollectionsScreen(viewModel = sharedViewModel, composer = composer, changed = SharedCollectionsViewModel.`$stable`)
        if (isTraceInProgress()) {
            traceEventEnd()
        }

    }
}
