/*
 * Pairs a text label with a numeric value and an item count.
 */
package com.solvavex.collection.ui.screens.stats

data class ResaleItem(val label: String, val value: Double, val count: Int)
