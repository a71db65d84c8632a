/*
 * Narrows Discogs search results with two filters, format first and then country, each keeping the
 * input order; when no flag is active the same list comes back unchanged.
 */
package com.solvavex.collection.data

import com.solvavex.collection.remote.discogs.DiscogsSearchResult

data class SearchFilters(
    val vinyls: Boolean = true,
    val cds: Boolean = false,
    val europeOnly: Boolean = true
) {
    fun apply(results: List<DiscogsSearchResult>): List<DiscogsSearchResult> {
        var filtered = results

        // Filtrer par format si l'un des deux est actif
        if (vinyls || cds) {
            // A result stays if any of its formats matches an enabled kind; with both flags false
            // this step is skipped and every format passes.
            filtered = filtered.filter { result ->
                result.format.any { format ->
                    val lf = format.lowercase()
                    (vinyls && isVinylFormat(lf)) || (cds && isCdFormat(lf))
                }
            }
        }

        // Filtrer par pays
        if (europeOnly) {
            // Matching is by substring, ignoring case, so "UK & Europe" passes; a null country
            // always drops the result.
            filtered = filtered.filter { result ->
                result.country?.let { c ->
                    EUROPEAN_COUNTRIES.any { c.contains(it, ignoreCase = true) }
                } ?: false
            }
        }

        return filtered
    }

    /**
     * Loose substring checks on the lowercased format text.
     */
    private fun isVinylFormat(lf: String) =
        lf.contains("vinyl") || lf.contains("lp") || lf.contains("45") || lf.contains("12\"")

    private fun isCdFormat(lf: String) = lf.contains("cd")

    companion object {
        val EUROPEAN_COUNTRIES = listOf(
            "Europe", "UK", "France", "Germany", "Netherlands", "Belgium",
            "Italy", "Spain", "Portugal", "Switzerland", "Austria", "Ireland",
            "Sweden", "Norway", "Denmark", "Finland", "Poland", "Czech",
            "Slovakia", "Hungary", "Romania", "Bulgaria", "Greece",
            "Luxembourg", "Benelux", "Scandinavia", "Andorra", "Monaco"
        )
    }
}
