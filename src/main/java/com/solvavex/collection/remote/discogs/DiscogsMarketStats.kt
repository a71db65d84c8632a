/*
 * Market statistics decoded from snake_case JSON keys; absent keys yield zero listings, no lowest
 * price, and not blocked from sale.
 */
package com.solvavex.collection.remote.discogs

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class DiscogsMarketStats(
    @SerialName("num_for_sale") val numForSale: Int = 0,
    @SerialName("lowest_price") val lowestPrice: DiscogsPrice? = null,
    @SerialName("blocked_from_sale") val blockedFromSale: Boolean = false,
)
