package com.solvavex.collection.ui.navigation

import androidx.compose.ui.graphics.vector.ImageVector

/**
 * File-private, so only code in this file can create or read tabs.
 */
private data class BottomTab(
    val route: String,
    val label: String,
    val selectedIcon: ImageVector,
    val unselectedIcon: ImageVector,
)
