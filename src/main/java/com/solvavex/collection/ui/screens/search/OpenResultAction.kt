/*
 * Turns one search result into a no-argument click callback that reports the result's kind and
 * Discogs id.
 */
package com.solvavex.collection.ui.screens.search

import com.solvavex.collection.remote.discogs.DiscogsSearchResult

/** Ouverture du détail d'un résultat (master ou release). */
internal class OpenResultAction(private val result: DiscogsSearchResult, private val onOpenResult: (String, Long) -> Unit) : () -> Unit {
    override fun invoke() {
        // Any type other than exactly "master" falls back to "release".
        val kind = if (result.type == "master") "master" else "release"
        onOpenResult(kind, result.id)
    }
}
