package com.solvavex.collection.remote.discogs

import kotlinx.serialization.Serializable

@Serializable
data class DiscogsSearchResponse(
    val pagination: DiscogsPagination = DiscogsPagination(),
    val results: List<DiscogsSearchResult> = emptyList(),
)
