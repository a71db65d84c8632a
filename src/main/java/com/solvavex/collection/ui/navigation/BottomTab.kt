package com.solvavex.collection.ui.navigation

import androidx.compose.ui.graphics.vector.ImageVector

/**
 * The bottom bar's tabs, which AppNavigation lists.
 */
internal data class BottomTab(
    val route: String,
    val label: String,
    val selectedIcon: ImageVector,
    val unselectedIcon: ImageVector,
)
