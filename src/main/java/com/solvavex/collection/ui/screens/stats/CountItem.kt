/*
 * Holds one text label paired with an integer count for the stats screen.
 */
package com.solvavex.collection.ui.screens.stats

data class CountItem(val label: String, val count: Int)
