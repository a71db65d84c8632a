/*
 * Builds the body shown inside the app's Scaffold: an optional update prompt, an optional alert
 * banner, then the navigation host filling the remaining height with a sync badge on top of it.
 * The class only holds the application, context, view models, nav controller and sync state it was
 * given; calling it with the Scaffold padding draws everything. Flows from the application and the
 * stats view model are collected with lifecycle awareness, so both banners appear and disappear as
 * those values change. Each destination other than the collection screen builds its route object
 * and invokes it with the composable scope and back stack entry.
 */
package com.solvavex.collection.ui.navigation

import android.content.Context
import android.content.Intent
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.navigation.NavGraph.Companion.findStartDestination
import androidx.navigation.NavHostController
import androidx.navigation.NavType
import androidx.navigation.compose.NavHost
import androidx.navigation.compose.composable
import androidx.navigation.navArgument
import com.solvavex.collection.UpdateDownloadActivity
import com.solvavex.collection.VinylApplication
import com.solvavex.collection.ui.screens.collection.CollectionScreen
import com.solvavex.collection.ui.screens.collection.CollectionViewModel
import com.solvavex.collection.ui.screens.detail.VinylDetailViewModel
import com.solvavex.collection.ui.screens.scan.ScanViewModel
import com.solvavex.collection.ui.screens.search.SearchViewModel
import com.solvavex.collection.ui.screens.settings.SettingsViewModel
import com.solvavex.collection.ui.screens.shared.SharedCollectionsViewModel
import com.solvavex.collection.ui.screens.stats.StatsViewModel

/**
 * The Scaffold content of AppNavigation, called with the Scaffold's padding.
 */
internal class AppNavigationContent(
    private val application: VinylApplication,
    private val context: Context,
    private val statsViewModel: StatsViewModel,
    private val navController: NavHostController,
    private val collectionViewModel: CollectionViewModel,
    private val searchViewModel: SearchViewModel,
    private val scanViewModel: ScanViewModel,
    private val sharedViewModel: SharedCollectionsViewModel,
    private val settingsViewModel: SettingsViewModel,
    private val detailViewModel: VinylDetailViewModel,
    private val isSyncing: State<Boolean>,
) {
    @Composable
    operator fun invoke(padding: PaddingValues) {
        Column(Modifier.padding(padding), verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
            // A null version means no update is offered; any non-null string shows the bubble.
            val updateAvailable by application.availableUpdateVersion.collectAsStateWithLifecycle()
            if (updateAvailable != null) {
                // The elvis fallback only satisfies the type checker, since the null case is
                // already excluded by the check above.
                UpdateBubble(updateAvailable ?: "") {
                    context.startActivity(Intent(context, UpdateDownloadActivity::class.java))
                }
            }
            val alerts by statsViewModel.state.collectAsStateWithLifecycle()
            // Either count being positive is enough, e.g. zero positive alerts and three price
            // drops still shows the banner.
            if (alerts.positiveAlertCount > 0 || alerts.priceDropCount > 0) {
                AlertBanner(
                    alerts.positiveAlertCount,
                    alerts.priceDropCount
                ) {
                    // The tab is selected on the shared stats view model before navigating, so the
                    // stats screen opens on tab index 2.
                    statsViewModel.selectTab(2)
                    navController.navigate("stats") {
                        // Popping to the start destination with saved state, plus single-top and
                        // restore, switches to stats like a tab instead of stacking duplicate
                        // stats entries.
                        popUpTo(navController.graph.findStartDestination().id) {
                            saveState = true
                        }
                        launchSingleTop = true
                        restoreState = true
                    }
                }
            }
            // Weight 1 gives the navigation host all height left after the optional banners.
            Box(Modifier.weight(1f)) {
                NavHost(navController = navController, startDestination = "collection", modifier = Modifier.fillMaxSize()) {
                    composable("collection") { CollectionScreen(application, collectionViewModel, navController) }
                    composable("recherche") { SearchRoute(searchViewModel, navController)(this, it) }
                    composable("scan") { ScanRoute(scanViewModel, navController)(this, it) }
                    composable("stats") { StatsRoute(statsViewModel)(this, it) }
                    composable("partages") { SharedCollectionsRoute(sharedViewModel)(this, it) }
                    composable("reglages") { SettingsRoute(settingsViewModel)(this, it) }
                    // Both path segments are required; a route such as detail/{type}/42 delivers
                    // type as a String and id 42 as a Long.
                    composable(
                        "detail/{type}/{id}",
                        arguments = listOf(
                            navArgument("type") { type = NavType.StringType },
                            navArgument("id") { type = NavType.LongType },
                        ),
                    ) { VinylDetailRoute(detailViewModel, navController)(this, it) }
                    composable("ajout") { AddVinylRoute(application, navController)(this, it) }
                }
                // Reading the state's value during composition subscribes this scope, so the badge
                // toggles as syncing starts and stops, drawn at the top-end corner over the
                // current screen.
                if (isSyncing.value) {
                    SyncBadge(Modifier.align(Alignment.TopEnd).padding(end = 16.dp, top = 16.dp))
                }
            }
        }
    }
}
