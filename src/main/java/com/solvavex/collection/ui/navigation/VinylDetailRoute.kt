package com.solvavex.collection.ui.navigation

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composer
import androidx.compose.runtime.isTraceInProgress
import androidx.compose.runtime.traceEventEnd
import androidx.compose.runtime.traceEventStart
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController

import com.solvavex.collection.ui.screens.detail.VinylDetailScreen
import com.solvavex.collection.ui.screens.detail.VinylDetailViewModel

/**
 * Detail destination; it reads type and id from the back stack entry and pops itself on back.
 */
internal class VinylDetailRoute(
    private val detailViewModel: VinylDetailViewModel,
    private val navController: NavHostController
) : Function4<AnimatedContentScope, NavBackStackEntry, Composer, Int, Unit> {
    override fun invoke(scope: AnimatedContentScope, entry: NavBackStackEntry, composer: Composer, i: Int) {
        if (isTraceInProgress()) {
            traceEventStart(-442707439, i, -1, "com.solvavex.collection.ui.navigation.AppNavigation.<anonymous>.<anonymous>.<anonymous>.<anonymous>.<anonymous>.<anonymous> (AppNavigation.kt:243)")
        }
        // The fallbacks apply only when the entry has no arguments bundle. A bundle without "id"
        // still yields 0L from getLong, so id 0 can reach the screen.
        val type = entry.arguments?.getString("type") ?: "release"
        val id = entry.arguments?.getLong("id") ?: 0L
        composer.startReplaceGroup(-611466850)
        val changed = composer.changedInstance(navController)
        var result: Any? = composer.rememberedValue()
        // The back callback is rebuilt only when the navController instance changes, so
        // VinylDetailScreen sees a stable onBack.
        if (changed || result === Composer.Companion.Empty) {
            val f: () -> Unit = {
                navController.popBackStack()
            }
            result = f
            composer.updateRememberedValue(f)
        }
        @Suppress("UNCHECKED_CAST")
        val t = result as () -> Unit
        composer.endReplaceGroup()
        VinylDetailScreen(viewModel = detailViewModel, type = type, id = id, onBack = t, composer = composer, changed = VinylDetailViewModel.`$stable`)
        if (isTraceInProgress()) {
            traceEventEnd()
        }

    }
}
