/*
 * Carries one record's current and previous market price, currency, alert thresholds and last
 * check time, all nullable where unknown.
 */
package com.solvavex.collection.ui.screens.stats

data class PriceItem(
    val id: Long,
    val artist: String,
    val title: String,
    val marketPrice: Double?,
    val marketMedian: Double? = null,
    val marketCurrency: String?,
    val previousMarketPrice: Double?,
    val alertPrice: Double?,
    val alertPriceNM: Double? = null,
    val alertPriceVGplus: Double? = null,
    val alertPriceM: Double? = null,
    val checkedAt: Long?,
    val occasionPrice: Double? = marketPrice?.times(0.75),
    val neufPrice: Double? = marketPrice?.times(1.25),
)
