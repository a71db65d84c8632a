/*
 * Derives display values from the record list: a greeting, palette and hue indices, badge
 * progress, the newest record and a seeded pick. Badges count only POSSEDE records, except the
 * wish count, and newlyEarned follows the order in which badges lists them.
 */
package com.solvavex.collection.ui.festive

import com.solvavex.collection.data.local.Vinyl

/** Logique festive pure. */
object FestiveLogic {

    /**
     * Hours 5 to 17 inclusive give Bonjour; any other value gives Bonsoir.
     */
    fun greeting(hour: Int): String = if (hour in 5..17) "Bonjour" else "Bonsoir"

    // ── Couleurs par membre ──
    const val PALETTE_SIZE = 8

    /**
     * Known users get their case-insensitive list position; others get the sum of their lowercase
     * char codes, so "ab" gives 195, which is index 3. Null or blank owners return null.
     */
    fun memberColorIndex(owner: String?, users: List<String>): Int? {
        if (owner == null) return null
        val trimmed = owner.trim().ifEmpty { return null }
        val known = users.indexOfFirst { it.equals(trimmed, true) }
        val key = if (known >= 0) known else trimmed.lowercase().fold(0) { acc, ch -> acc + ch.code }
        return key % PALETTE_SIZE
    }

    fun coverHue(seed: String): Int {
        var h = 17
        // h stays in 0..359 after each step; for "a", 17*33+97=658 gives 298.
        for (ch in seed) h = (h * 33 + ch.code) % 360
        return h
    }

    // ── Badges ──
    private fun owned(records: List<Vinyl>) = records.filter { it.status == "POSSEDE" }

    private fun supportOf(v: Vinyl): String? {
        // Either field can match, and a vinyl match wins when both appear.
        val s = ((v.support ?: "") + " " + (v.format ?: "")).lowercase()
        return when {
            Regex("\\b(vinyle?s?|lp|ep|33|45|maxi)\\b").containsMatchIn(s) -> "Vinyle"
            Regex("\\b(cd|cds|cdr|sacd)\\b").containsMatchIn(s) -> "CD"
            else -> null
        }
    }

    fun badges(records: List<Vinyl>): List<BadgeState> {
        val o = owned(records)
        val solvavex = o.count { supportOf(it) == "Vinyle" }
        val cds = o.count { supportOf(it) == "CD" }
        val genres = o.mapNotNull { it.genre?.trim()?.lowercase()?.takeIf(String::isNotEmpty) }.toSet().size
        // Integer division buckets years, so 1975 and 1979 both give 197.
        val decades = o.mapNotNull { it.year?.takeIf { y -> y > 1900 }?.div(10) }.toSet().size
        // Largest per-artist count after trimming and lowercasing; 0 when nothing is owned.
        val topArtist = o.groupingBy { it.artist.trim().lowercase() }.eachCount().values.maxOrNull() ?: 0
        val souhaits = records.count { it.status == "SOUHAITE" }
        val members = o.mapNotNull { it.owner?.trim()?.lowercase()?.takeIf(String::isNotEmpty) }.toSet().size

        // The both badge takes the smaller of the two counts, so it needs at least one of each.
        return listOf(
            BadgeState("first", "🌱", "Premier disque", "Ajouter un disque", o.size, 1),
            BadgeState("crate10", "📦", "Premier bac", "10 disques", o.size, 10),
            BadgeState("crate50", "🎛️", "Discothèque", "50 disques", o.size, 50),
            BadgeState("crate100", "🏆", "Disquaire maison", "100 disques", o.size, 100),
            BadgeState("crate250", "👑", "Collectionneur légendaire", "250 disques", o.size, 250),
            BadgeState("vinyl", "💿", "Pur vinyle", "10 solvavex", solvavex, 10),
            BadgeState("both", "📀", "Vinyle et CD", "Au moins un de chaque", minOf(solvavex, cds), 1),
            BadgeState("genres", "🎨", "Éclectique", "5 genres différents", genres, 5),
            BadgeState("decades", "⏳", "Voyage dans le temps", "4 décennies différentes", decades, 4),
            BadgeState("fan", "🎤", "Grand fan", "5 disques du même artiste", topArtist, 5),
            BadgeState("wishes", "💝", "Liste au Père Noël", "5 souhaits", souhaits, 5),
            BadgeState("family", "👨‍👩‍👧", "Écoute en famille", "3 membres avec des disques", members, 3),
        )
    }

    /** Premier id de badge *nouvellement* obtenu, pour célébrer (null si `known` est null). */
    fun newlyEarned(known: Set<String>?, earned: Set<String>): String? {
        if (known == null) return null
        // An empty list still yields every badge id, in a fixed order.
        return badges(emptyList()).map { it.id }.firstOrNull { it in earned && it !in known }
    }

    // ── Mix ──
    fun latest(records: List<Vinyl>): Vinyl? = records.maxByOrNull { it.dateAdded }

    /** « Ce soir » — disque possédé choisi selon `seed` (floorMod pour les seeds négatifs). */
    fun tonight(records: List<Vinyl>, seed: Int): Vinyl? {
        val owned = owned(records)
        if (owned.isEmpty()) return null
        // floorMod keeps the index in range: seed -1 with three owned records picks index 2.
        return owned[Math.floorMod(seed, owned.size)]
    }
}
