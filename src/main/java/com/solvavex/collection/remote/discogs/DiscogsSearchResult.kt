package com.solvavex.collection.remote.discogs

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * A single entry of a Discogs search response.
 */
@Serializable
data class DiscogsSearchResult(
    val id: Long = 0,
    val type: String? = null,
    val title: String = "",
    val year: String? = null,
    val format: List<String> = emptyList(),
    val genre: List<String> = emptyList(),
    val style: List<String> = emptyList(),
    val label: List<String> = emptyList(),
    val country: String? = null,
    @SerialName("cover_image") val coverImage: String? = null,
    val thumb: String? = null,
    val barcode: List<String> = emptyList(),
    @SerialName("master_id") val masterId: Long? = null,
    @SerialName("resource_url") val resourceUrl: String? = null,
)
