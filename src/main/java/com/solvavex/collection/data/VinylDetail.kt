/*
 * Holds a detailed Discogs release or master in display form and converts it into a local Vinyl
 * entity. The derived properties join genres with styles and pick a media type from the format
 * strings. toVinyl reuses that media type and flattens the lists into plain strings for storage.
 */
package com.solvavex.collection.data

import com.solvavex.collection.data.local.Vinyl
import com.solvavex.collection.data.local.VinylStatus

/**
 * Fiche détaillée d'une sortie Discogs (release ou master).
 */
data class VinylDetail(
    val sourceId: Long,
    val isMaster: Boolean,
    val artist: String,
    val title: String,
    val year: Int?,
    val genres: List<String>,
    val styles: List<String>,
    val labels: List<String>,
    val formats: List<String>,
    val country: String?,
    val tracklist: List<TrackDetail>,
    val coverUrl: String?,
    val notes: String?,
) {
    /**
     * Styles follow genres in one comma-separated string. Empty lists give an empty string, not
     * null.
     */
    val genreSummary: String
        get() = (genres + styles).joinToString(", ")

    /** Support lisible déduit des formats Discogs (Vinyle, CD...). */
    val support: String?
        get() = when {
            // Vinyl is checked first, so formats listing both "Vinyl" and "CD" resolve to
            // "Vinyle". Matching is by substring and ignores case.
            formats.any { it.contains("Vinyl", ignoreCase = true) } -> "Vinyle"
            formats.any { it.contains("CD", ignoreCase = true) } -> "CD"
            else -> null
        }

    /**
     * A blank genre or format string becomes null, and styles are not stored. A master yields a
     * null discogsReleaseId. Each track becomes one line such as "A1 - Intro - 3:05", skipping
     * null parts.
     */
    fun toVinyl(
        barcode: String? = null,
        status: VinylStatus = VinylStatus.POSSEDE,
        owner: String? = null,
    ) = Vinyl(
        artist = artist,
        title = title,
        year = year,
        genre = genres.joinToString(", ").takeIf { it.isNotBlank() },
        label = labels.firstOrNull(),
        format = formats.joinToString(", ").takeIf { it.isNotBlank() },
        support = support,
        barcode = barcode,
        discogsReleaseId = if (isMaster) null else sourceId,
        coverUrl = coverUrl,
        tracklist = tracklist.joinToString("\n") { listOfNotNull(it.position, it.title, it.duration).joinToString(" - ") },
        status = status.name,
        owner = owner,
        notes = notes,
    )
}
