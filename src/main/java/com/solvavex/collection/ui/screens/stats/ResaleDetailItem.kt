/*
 * Describes one record for resale detail lists: its identity, year, cover, owner and nullable
 * market figures.
 */
package com.solvavex.collection.ui.screens.stats

data class ResaleDetailItem(
    val id: Long, val artist: String, val title: String,
    val year: Int?, val coverUrl: String?, val owner: String?,
    val marketPrice: Double?, val marketMedian: Double?, val marketCurrency: String?,
)
