/*
 * Shows the shared collections screen for its navigation destination, handing it the
 * SharedCollectionsViewModel this route was built with, the same instance on every pass.
 */
package com.solvavex.collection.ui.navigation

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry

import com.solvavex.collection.ui.screens.shared.SharedCollectionsScreen
import com.solvavex.collection.ui.screens.shared.SharedCollectionsViewModel

internal class SharedCollectionsRoute(
    private val sharedViewModel: SharedCollectionsViewModel
) {
    @Composable
    operator fun invoke(scope: AnimatedContentScope, entry: NavBackStackEntry) {
        SharedCollectionsScreen(viewModel = sharedViewModel)

    }
}
