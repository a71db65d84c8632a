/*
 * Immutable snapshot of the stats screen: collection counts, top lists, resale value, wishlist
 * price alerts, price-refresh progress and badges, all starting empty or at zero.
 */
package com.solvavex.collection.ui.screens.stats

import com.solvavex.collection.ui.festive.BadgeState

/**
 * StatsViewModel rebuilds every field from the vinyl list, except refreshing, refreshProgress,
 * refreshTotal and refreshError, which it carries over between recomputations.
 */
data class StatsUiState(
    val total: Int = 0,
    val possedes: Int = 0,
    val souhaites: Int = 0,
    val disponibles: Int = 0,
    val parUtilisateur: List<CountItem> = emptyList(),
    val parGenre: List<CountItem> = emptyList(),
    val parArtiste: List<CountItem> = emptyList(),
    // Valeur potentielle de la vente
    val resaleTotal: Double = 0.0,
    val resaleValued: Int = 0,
    val resaleUnknown: Int = 0,
    val resaleByOwner: List<ResaleItem> = emptyList(),
    val resaleDetails: List<ResaleDetailItem> = emptyList(),
    // Alertes de prix
    val alertItems: List<PriceItem> = emptyList(),
    val positiveAlertCount: Int = 0,
    val priceDropCount: Int = 0,
    val lastChecked: Long? = null,
    val refreshing: Boolean = false,
    val refreshProgress: Int = 0,
    val refreshTotal: Int = 0,
    val refreshError: String? = null,
    val badges: List<BadgeState> = emptyList()
)
