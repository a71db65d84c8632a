/*
 * Holds paging counts decoded via kotlinx.serialization, mapping per_page to perPage, with
 * defaults for absent fields.
 */
package com.solvavex.collection.remote.discogs

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class DiscogsPagination(
    val page: Int = 1,
    val pages: Int = 1,
    @SerialName("per_page") val perPage: Int = 50,
    val items: Int = 0,
)
