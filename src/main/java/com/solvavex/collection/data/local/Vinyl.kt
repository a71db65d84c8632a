package com.solvavex.collection.data.local

import androidx.room.Entity
import androidx.room.PrimaryKey

// ─── Entité Room : un vinyle dans la collection ─────────────────────────────

@Entity(tableName = "solvavex")
data class Vinyl(
    @PrimaryKey(autoGenerate = true)
    val id: Long = 0,

    val artist: String,
    val title: String,
    val year: Int? = null,
    val genre: String? = null,
    val label: String? = null,
    val format: String? = null,
    val support: String? = null,
    val barcode: String? = null,
    val discogsReleaseId: Long? = null,
    val coverUrl: String? = null,

    val tracklist: String? = null,

    val status: String = "POSSEDE",
    val owner: String? = null,
    val notes: String? = null,
    val alertPrice: Double? = null,

    val alertPriceNM: Double? = null,
    val alertPriceVGplus: Double? = null,
    val alertPriceM: Double? = null,

    val marketPrice: Double? = null,
    val marketMedian: Double? = null,
    val marketCurrency: String? = null,
    val previousMarketPrice: Double? = null,
    val priceCheckedAt: Long? = null,

    val dateAdded: Long = System.currentTimeMillis(),
    val dateUpdated: Long = System.currentTimeMillis()
)
