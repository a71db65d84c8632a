/*
 * Shows the detail screen for the type and id read from the back stack entry's arguments, and
 * gives it a remembered callback that pops this destination.
 */
package com.solvavex.collection.ui.navigation

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController

import com.solvavex.collection.ui.screens.detail.VinylDetailScreen
import com.solvavex.collection.ui.screens.detail.VinylDetailViewModel

internal class VinylDetailRoute(
    private val detailViewModel: VinylDetailViewModel,
    private val navController: NavHostController
) {
    @Composable
    operator fun invoke(scope: AnimatedContentScope, entry: NavBackStackEntry) {
        // A missing bundle or key gives "release".
        val type = entry.arguments?.getString("type") ?: "release"
        // Bundle.getLong gives 0 for a missing key, so id is 0 either way.
        val id = entry.arguments?.getLong("id") ?: 0L
        val onBack = remember(navController) {
            {
                navController.popBackStack()
                Unit
            }
        }
        VinylDetailScreen(viewModel = detailViewModel, type = type, id = id, onBack = onBack)

    }
}
