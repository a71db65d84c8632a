/*
 * Holds one set of search, filter and sort choices; the defaults are status TOUS, sort ARTISTE,
 * and null or empty elsewhere.
 */
package com.solvavex.collection.ui.screens.collection

data class CollectionFilters(
    val query: String = "",
    val status: StatusFilter = StatusFilter.TOUS,
    val genre: String? = null,
    val year: Int? = null,
    val support: String? = null,
    val group: String? = null,
    val owners: Set<String> = emptySet(),
    val sortBy: SortBy = SortBy.ARTISTE,
)
