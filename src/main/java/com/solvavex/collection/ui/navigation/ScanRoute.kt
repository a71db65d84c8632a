/*
 * Shows the scan screen for its navigation destination, passing the ScanViewModel held by this
 * route and a callback that opens a detail destination.
 */
package com.solvavex.collection.ui.navigation

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController

import com.solvavex.collection.ui.screens.scan.ScanScreen
import com.solvavex.collection.ui.screens.scan.ScanViewModel

internal class ScanRoute(
    private val scanViewModel: ScanViewModel,
    private val navController: NavHostController
) {
    @Composable
    operator fun invoke(scope: AnimatedContentScope, entry: NavBackStackEntry) {
            // Keyed on navController, so later passes reuse the same lambda; for example
            // ("release", 42) navigates to "detail/release/42".
            val onDetail = remember(navController) {
                { type: String, discogsId: Long ->
                    navController.navigate("detail/$type/$discogsId")
                }
            }
            ScanScreen(
                viewModel = scanViewModel,
                onDetail = onDetail,
            )

    }

}
