package com.solvavex.collection.data

import com.solvavex.collection.data.local.Vinyl
import com.solvavex.collection.data.local.VinylStatus
import com.solvavex.collection.remote.discogs.DiscogsSearchResult

/** Déduit le support (Vinyle ou CD) depuis le premier format Discogs */
fun DiscogsSearchResult.detectSupport(): String? = when {
    // Only the first format entry is checked, and Vinyl is tested before CD. An entry matching
    // both gives "Vinyle".
    format.firstOrNull()?.contains("Vinyl", ignoreCase = true) == true -> "Vinyle"
    format.firstOrNull()?.contains("CD", ignoreCase = true) == true    -> "CD"
    else -> null
}

/** Convertit un résultat Discogs en un objet Vinyl prêt à l'insertion */
fun DiscogsSearchResult.toVinyl(status: VinylStatus = VinylStatus.POSSEDE, owner: String? = null): Vinyl {
    // Extraire artiste/album depuis "Artiste - Album"
    val (artist, album) = splitTitle(title)

    // Title "Air - Moon Safari" gives artist "Air" and album "Moon Safari". Without a separator
    // the artist is blank, so both fields fall back to the whole title. Master results get no
    // discogsId.
    return Vinyl(
        artist      = artist.ifBlank { title },
        title       = album.ifBlank { title },
        year        = year?.toIntOrNull(),
        genre       = (genre + style).joinToString(", ").takeIf { it.isNotBlank() },
        label       = label.firstOrNull(),
        format      = format.joinToString(", ").takeIf { it.isNotBlank() },
        support     = detectSupport(),
        barcode     = barcode.firstOrNull(),
        discogsReleaseId = if (type == "master") null else id,
        coverUrl    = coverImage ?: thumb,
        status      = status.name,
        owner       = owner
    )
}

/** Sépare "Artiste - Album" → (artiste, album). Format Discogs standard. */
private fun splitTitle(title: String): Pair<String, String> {
    val separator = " - "
    val idx = title.indexOf(separator)
    // The check is idx > 0, so a title starting with " - " counts as unsplit. Splitting uses the
    // first separator: "A - B - C" gives ("A", "B - C").
    return if (idx > 0) title.substring(0, idx) to title.substring(idx + separator.length)
    else "" to title
}
