/*
 * Shows the search screen for its navigation destination, using the SearchViewModel held by this
 * route and a callback that opens an item's detail destination.
 */
package com.solvavex.collection.ui.navigation

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController

import com.solvavex.collection.ui.screens.search.SearchScreen
import com.solvavex.collection.ui.screens.search.SearchViewModel

internal class SearchRoute(
    private val searchViewModel: SearchViewModel,
    private val navController: NavHostController
) {
    @Composable
    operator fun invoke(scope: AnimatedContentScope, entry: NavBackStackEntry) {
            // Keyed on navController, so every pass hands the screen the same lambda until the
            // controller itself changes.
            val onDetail = remember(navController) {
                // Builds the route "detail/<type>/<id>", e.g. ("release", 42) gives
                // "detail/release/42". type must stay a single path segment to match the detail
                // route.
                { type: String, id: Long ->
                    navController.navigate("detail/$type/$id")
                }
            }
            // The view model comes from the constructor, so each pass gives the screen one and the
            // same instance.
            SearchScreen(
                viewModel = searchViewModel,
                onDetail = onDetail,
            )
    }
}
