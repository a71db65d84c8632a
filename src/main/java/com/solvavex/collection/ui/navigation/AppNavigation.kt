/*
 * Builds the app's top-level Compose shell: a Scaffold with a bottom navigation bar over six tab
 * routes, plus small banner composables used elsewhere in the screen content. AppNavigation
 * creates the NavController and reads the current back-stack destination to decide whether the bar
 * is shown and which tab is highlighted. It builds the screen view models from repositories held
 * by the VinylApplication instance. It then passes them, with the sync-state flow, to
 * AppNavigationContent, whose returned function receives the Scaffold's inner padding.
 * UpdateBubble, AlertBanner and SyncBadge hold no state and report taps only through their onClick
 * callbacks.
 */
package com.solvavex.collection.ui.navigation

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Album
import androidx.compose.material.icons.filled.BarChart
import androidx.compose.material.icons.filled.CameraAlt
import androidx.compose.material.icons.filled.Group
import androidx.compose.material.icons.filled.Search
import androidx.compose.material.icons.filled.Settings
import androidx.compose.material.icons.filled.Sync
import androidx.compose.material.icons.outlined.Album
import androidx.compose.material.icons.outlined.BarChart
import androidx.compose.material.icons.outlined.CameraAlt
import androidx.compose.material.icons.outlined.Search
import androidx.compose.material.icons.outlined.Settings
import androidx.compose.material3.Card
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.NavigationBar
import androidx.compose.material3.NavigationBarItem
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.lifecycle.viewmodel.compose.viewModel
import androidx.navigation.NavGraph.Companion.findStartDestination
import androidx.navigation.compose.currentBackStackEntryAsState
import androidx.navigation.compose.rememberNavController
import androidx.navigation.NavDestination.Companion.hierarchy
import com.solvavex.collection.VinylApplication
import com.solvavex.collection.ui.screens.collection.CollectionViewModel
import com.solvavex.collection.ui.screens.detail.VinylDetailViewModel
import com.solvavex.collection.ui.screens.scan.ScanViewModel
import com.solvavex.collection.ui.screens.search.SearchViewModel
import com.solvavex.collection.ui.screens.settings.SettingsViewModel
import com.solvavex.collection.ui.screens.shared.SharedCollectionsViewModel
import com.solvavex.collection.ui.screens.stats.StatsViewModel

/**
 * Each route must match a destination in AppNavigationContent's NavHost. Partagé uses the filled
 * Group icon for both states.
 */
private val bottomTabs = listOf(
    BottomTab("collection",  "Coll.",     Icons.Filled.Album,      Icons.Outlined.Album),
    BottomTab("recherche",   "Chercher",  Icons.Filled.Search,     Icons.Outlined.Search),
    BottomTab("scan",        "Scan",      Icons.Filled.CameraAlt,  Icons.Outlined.CameraAlt),
    BottomTab("stats",       "Stat",      Icons.Filled.BarChart,   Icons.Outlined.BarChart),
    BottomTab("partages",    "Partagé",   Icons.Filled.Group,      Icons.Filled.Group),
    BottomTab("reglages",    "Param",     Icons.Filled.Settings,   Icons.Outlined.Settings)
)

/**
 * Recomposes on every navigation because it reads the back stack as State, so bar visibility and
 * tab selection stay in step with the current destination.
 */
@Composable
fun AppNavigation() {
    // rememberNavController returns the same controller across recompositions, so the back stack
    // survives redraws.
    val navController  = rememberNavController()
    // This is null until the graph has an entry; the "== true" checks below then yield false, so
    // the bar stays hidden rather than crashing.
    val currentDestination = navController.currentBackStackEntryAsState().value?.destination
    // The bar shows only when the current destination or one of its parent graphs has a tab route.
    // It hides on "detail/{type}/{id}" and "ajout".
    val showBottomBar = bottomTabs.any { tab -> currentDestination?.hierarchy?.any { it.route == tab.route } == true }

    // The cast throws ClassCastException if the application class is anything other than
    // VinylApplication. Every repository below comes from this single instance.
    val app = LocalContext.current.applicationContext as VinylApplication
    val context = LocalContext.current
    // The State object itself is passed down rather than its value. Collection only runs while the
    // lifecycle is at least STARTED, so the flag can lag while the app is in the background.
    val isSyncing = app.syncManager.isSyncing.collectAsStateWithLifecycle()

    // ViewModels scopés à l'Activity — partagés entre onglets
    val collectionViewModel: CollectionViewModel      = viewModel(factory = CollectionViewModel.Factory(app.collectionRepository))
    // viewModel() calls the factory only when no instance exists for this owner yet. Later
    // recompositions return the existing instance, and the freshly built factory is ignored.
    val searchViewModel:     SearchViewModel          = viewModel(factory = SearchViewModel.Factory(app.discogsRepository, app.collectionRepository, app.settingsRepository))
    val detailViewModel:     VinylDetailViewModel     = viewModel(factory = VinylDetailViewModel.Factory(app.discogsRepository, app.collectionRepository, app.settingsRepository))
    val settingsViewModel:   SettingsViewModel        = viewModel(factory = SettingsViewModel.Factory(app.settingsRepository))
    val scanViewModel:       ScanViewModel            = viewModel(factory = ScanViewModel.Factory(app.discogsRepository, app.geminiRepository, app.collectionRepository, app.settingsRepository))
    val statsViewModel:      StatsViewModel           = viewModel(factory = StatsViewModel.Factory(app.collectionRepository, app.discogsRepository, app.settingsRepository))
    // Unlike the instances above, this one lives only as long as AppNavigation stays in
    // composition. It is built again after Activity recreation, for example on rotation.
    val sharedCollectionsViewModel: SharedCollectionsViewModel = remember { SharedCollectionsViewModel(app.sharingManager, app.settingsRepository, app.collectionRepository) }

    // The bottomBar slot is evaluated on each recomposition, so hiding the bar also frees its
    // space in the padding given to the content.
    Scaffold(
        bottomBar = {
            if (showBottomBar) {
                NavigationBar {
                    bottomTabs.forEach { tab ->
                        val selected = currentDestination?.hierarchy?.any { it.route == tab.route } == true
                        NavigationBarItem(
                            selected = selected,
                            onClick = {
                                navController.navigate(tab.route) {
                                    // Pops back to the graph's start destination on each tab
                                    // switch, so the stack never grows beyond one tab's entries.
                                    // saveState keeps the popped entries so the tab can be
                                    // restored later.
                                    popUpTo(navController.graph.findStartDestination().id) { saveState = true }
                                    // launchSingleTop stops a second copy of the current tab from
                                    // stacking on a repeat tap. restoreState brings back the
                                    // entries saved when that tab was last left.
                                    launchSingleTop = true; restoreState = true
                                }
                            },
                            icon = { Icon(if (selected) tab.selectedIcon else tab.unselectedIcon, contentDescription = tab.label) },
                            label = { Text(tab.label, fontSize = 10.sp) }
                        )
                    }
                }
            }
        }
    ) { padding ->
        AppNavigationContent(
            app, context, statsViewModel, navController, collectionViewModel, searchViewModel,
            scanViewModel, sharedCollectionsViewModel, settingsViewModel, detailViewModel, isSyncing,
        )(padding)
    }
}

/**
 * The modifier order matters. The outer padding comes before background, so it forms a margin
 * outside the coloured pill. clickable follows background, so the touch area matches the pill. The
 * last padding insets the text inside it.
 */
@Composable
internal fun UpdateBubble(version: String, onClick: () -> Unit) {
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .padding(horizontal = 16.dp)
            .padding(top = 8.dp)
            .background(MaterialTheme.colorScheme.primaryContainer, RoundedCornerShape(10.dp))
            .clickable(onClick = onClick)
            .padding(horizontal = 12.dp, vertical = 8.dp),
        horizontalArrangement = Arrangement.Center,
        verticalAlignment = Alignment.CenterVertically
    ) {
        // The version string is shown exactly as given, with no formatting or check.
        Text(
            "⬆️ Nouvelle version $version disponible — toucher pour mettre à jour",
            color = MaterialTheme.colorScheme.onPrimaryContainer,
            fontWeight = FontWeight.SemiBold,
            style = MaterialTheme.typography.bodyMedium
        )
    }
}

// ─── Bulle d'alertes budget + baisses de prix ────────────────────────────────

@Composable
internal fun AlertBanner(budgetCount: Int, priceDropCount: Int, onClick: () -> Unit) {
    // Each bubble appears only when its count is above zero. With both counts at 0 (or negative),
    // the Column is empty but still takes up its 8 dp top padding.
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .padding(horizontal = 16.dp)
            .padding(top = 8.dp),
        verticalArrangement = Arrangement.spacedBy(6.dp),
        horizontalAlignment = Alignment.Start
    ) {
        if (budgetCount > 0) {
            // Both bubbles call the same onClick, so the caller cannot tell which alert was
            // tapped.
            AlertBubble(
                text = "💶 $budgetCount souhaité(s) sous le budget — voir",
                containerColor = MaterialTheme.colorScheme.tertiaryContainer,
                contentColor = MaterialTheme.colorScheme.onTertiaryContainer,
                onClick = onClick
            )
        }
        if (priceDropCount > 0) {
            AlertBubble(
                text = "📉 $priceDropCount prix en baisse — voir",
                containerColor = MaterialTheme.colorScheme.errorContainer,
                contentColor = MaterialTheme.colorScheme.onErrorContainer,
                onClick = onClick
            )
        }
    }
}

/**
 * Uses the same modifier chain as UpdateBubble but without outer margins, since AlertBanner's
 * Column supplies them and the 6 dp spacing.
 */
@Composable
private fun AlertBubble(
    text: String,
    containerColor: Color,
    contentColor: Color,
    onClick: () -> Unit
) {
    // fillMaxWidth comes before background, so the colour spans the full width available from the
    // parent.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .background(containerColor, RoundedCornerShape(10.dp))
            .clickable(onClick = onClick)
            .padding(horizontal = 12.dp, vertical = 8.dp),
        horizontalArrangement = Arrangement.Center,
        verticalAlignment = Alignment.CenterVertically
    ) {
        Text(
            text,
            color = contentColor,
            fontWeight = FontWeight.SemiBold,
            style = MaterialTheme.typography.bodyMedium
        )
    }
}

/**
 * Renders a fixed card and does not read any sync state itself; the caller decides when to show it
 * and where to place it through the modifier.
 */
@Composable
internal fun SyncBadge(modifier: Modifier = Modifier) {
    // TopStart pins the card to the corner of whatever area the caller's modifier gives the Box.
    Box(
        modifier = modifier,
        contentAlignment = Alignment.TopStart
    ) {
        Card {
            Row(Modifier.padding(horizontal = 10.dp, vertical = 6.dp), verticalAlignment = Alignment.CenterVertically) {
                // contentDescription is null because the text beside the icon already says what it
                // means. Accessibility services read only the label.
                Icon(Icons.Filled.Sync, contentDescription = null, modifier = Modifier.size(16.dp))
                // The leading space separates the label from the icon, since the Row adds no
                // spacing between them.
                Text(" Synchronisation…", style = MaterialTheme.typography.labelSmall)
            }
        }
    }
}
