package com.solvavex.collection.ui.navigation

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composer
import androidx.compose.runtime.isTraceInProgress
import androidx.compose.runtime.traceEventEnd
import androidx.compose.runtime.traceEventStart
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController

import com.solvavex.collection.ui.screens.scan.ScanScreen
import com.solvavex.collection.ui.screens.scan.ScanViewModel

/**
 * Scan destination; a scanned result opens its detail screen through navController.
 */
internal class ScanRoute(
    private val scanViewModel: ScanViewModel,
    private val navController: NavHostController
) : Function4<AnimatedContentScope, NavBackStackEntry, Composer, Int, Unit> {
    override fun invoke(scope: AnimatedContentScope, entry: NavBackStackEntry, composer: Composer, i: Int) {
        if (isTraceInProgress()) {
                traceEventStart(1543477005, i, -1, "com.solvavex.collection.ui.navigation.AppNavigation.<anonymous>.<anonymous>.<anonymous>.<anonymous>.<anonymous>.<anonymous> (AppNavigation.kt:226)")
            }
            composer.startReplaceGroup(-611506252)
            val changed = composer.changedInstance(navController)
            var result: Any? = composer.rememberedValue()
            // Rebuilt only when the navController instance changes, so ScanScreen keeps a stable
            // onDetail across recompositions.
            if (changed || result === Composer.Companion.Empty) {
                // Same route shape as search: ("release", 42) gives "detail/release/42". type must
                // form one path segment.
                val f: (String, Long) -> Unit = { type: String, discogsId: Long ->
                    navController.navigate("detail/$type/$discogsId")
                }
                result = f
                composer.updateRememberedValue(result)
            }
            @Suppress("UNCHECKED_CAST")
            val onDetail = result as (String, Long) -> Unit
            composer.endReplaceGroup()
            ScanScreen(
                viewModel = scanViewModel,
                onDetail = onDetail,
                composer = composer,
                changed = ScanViewModel.`$stable`
            )
            if (isTraceInProgress()) {
                traceEventEnd()
            }

    }

}
