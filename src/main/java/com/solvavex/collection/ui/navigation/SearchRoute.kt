package com.solvavex.collection.ui.navigation

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composer
import androidx.compose.runtime.isTraceInProgress
import androidx.compose.runtime.traceEventEnd
import androidx.compose.runtime.traceEventStart
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController

import com.solvavex.collection.ui.screens.search.SearchScreen
import com.solvavex.collection.ui.screens.search.SearchViewModel

/**
 * Search destination; it opens detail screens through navController.
 */
internal class SearchRoute(
    private val searchViewModel: SearchViewModel,
    private val navController: NavHostController
) : Function4<AnimatedContentScope, NavBackStackEntry, Composer, Int, Unit> {
    override fun invoke(scope: AnimatedContentScope, entry: NavBackStackEntry, composer: Composer, i: Int) {

            if (isTraceInProgress()) {
                traceEventStart(966281292, i, -1, "com.solvavex.collection.ui.navigation.AppNavigation.<anonymous>.<anonymous>.<anonymous>.<anonymous>.<anonymous>.<anonymous> (AppNavigation.kt:218)")
            }
            composer.startReplaceGroup(-611517196)
            val changed = composer.changedInstance(navController)
            var result: Any? = composer.rememberedValue()
            // Rebuilt only when the navController instance changes, so SearchScreen receives the
            // same onDetail lambda between recompositions.
            if (changed || result === Composer.Companion.Empty) {
                // Builds the route "detail/<type>/<id>", e.g. ("release", 42) gives
                // "detail/release/42". t must stay a single path segment to match the detail
                // route.
                val f: (String, Long) -> Unit = { t: String, id: Long ->
                    navController.navigate("detail/$t/$id")
                }
                result = f

                composer.updateRememberedValue(f)
            }
            @Suppress("UNCHECKED_CAST")
            val onDetail = result as (String, Long) -> Unit
            composer.endReplaceGroup()
            SearchScreen(
                viewModel = searchViewModel,
                onDetail = onDetail,
                composer = composer,
                changed = SearchViewModel.`$stable`
            )
            if (isTraceInProgress()) {
                traceEventEnd()
            }


    }
}
