package com.solvavex.collection.data

/**
 * Correspondance floue : tolère les fautes de frappe (distance de Levenshtein)
 * et ignore les accents.
 */
internal object Fuzzy {
    fun levenshtein(a: String, b: String): Int {
        val x = a.lowercase()
        val y = b.lowercase()
        if (x.isEmpty()) return y.length
        if (y.isEmpty()) return x.length
        // Single-row dynamic programming: previous holds row i-1 and diagonal keeps the old
        // previous[j-1]. Example: "chat" and "chats" give 1.
        val previous = IntArray(y.length + 1) { it }
        for (i in 1..x.length) {
            var diagonal = previous[0]
            previous[0] = i
            for (j in 1..y.length) {
                val above = previous[j]
                val cost = if (x[i - 1] == y[j - 1]) 0 else 1
                previous[j] = minOf(previous[j] + 1, previous[j - 1] + 1, diagonal + cost)
                diagonal = above
            }
        }
        return previous[y.length]
    }

    /**
     * Lowercasing first means uppercase accented letters are also folded. Collapsing whitespace
     * lets split(" ") in matches yield clean words.
     */
    fun normalize(value: String): String {
        return value.lowercase()
            .replace('é', 'e').replace('è', 'e').replace('ê', 'e').replace('ë', 'e')
            .replace('à', 'a').replace('â', 'a').replace('ä', 'a')
            .replace('î', 'i').replace('ï', 'i')
            .replace('ô', 'o').replace('ö', 'o')
            .replace('ù', 'u').replace('û', 'u').replace('ü', 'u')
            .replace('ç', 'c').replace("œ", "oe")
            .trim()
            .replace(Regex("\\s+"), " ")
    }

    /** Vrai si la requête correspond (exactement ou de façon floue) au texte. */
    fun matches(query: String, text: String?): Boolean {
        if (text.isNullOrBlank()) return false
        val q = normalize(query)
        val t = normalize(text)
        if (q.isBlank()) return false
        if (t.contains(q)) return true
        // Les requêtes très courtes ne doivent pas matcher de façon floue.
        if (q.length < 3) return false
        // Tolerance grows with query length: 3–4 characters allow 1 edit, 5–8 allow 2, 9 or more
        // allow 3.
        val maxDistance = when {
            q.length < 5 -> 1
            q.length < 9 -> 2
            else -> 3
        }
        // Each word of the text is compared on its own, so one mistyped word in a long title still
        // matches.
        if (t.split(" ").any { it.isNotBlank() && levenshtein(q, it) <= maxDistance }) return true
        // The whole text gets two extra edits, but only when it is at least as long as the query.
        if (t.length >= q.length && levenshtein(q, t) <= maxDistance + 2) return true
        return false
    }

    /**
     * Partie située après le premier « - » de la valeur.
     * Renvoie la valeur telle quelle s'il n'y a pas de séparateur après le début.
     */
    fun titlePart(value: String): String {
        val index = value.indexOf(" - ")
        // index > 0 ignores a separator at position 0, and +3 skips " - ". Example: "Artist -
        // Title" gives "Title".
        return if (index > 0) value.substring(index + 3) else value
    }

    /**
     * Vrai si les deux supports sont égaux (sans tenir compte de la casse)
     * ou si l'un d'eux est inconnu.
     */
    fun sameSupport(candidateSupport: String?, existingSupport: String?): Boolean {
        // An unknown support never blocks a match.
        if (candidateSupport == null || existingSupport == null) return true
        return candidateSupport.equals(existingSupport, ignoreCase = true)
    }

    /**
     * Vrai si [candidate] et [existing] désignent apparemment le même album,
     * en tolérant de petites différences (accents, fautes de frappe).
     */
    fun sameAlbum(candidate: String, existing: String): Boolean {
        val c = normalize(titlePart(candidate))
        val e = normalize(titlePart(existing))
        if (c.isBlank() || e.isBlank()) return false
        if (c == e) return true
        val distance = levenshtein(c, e)
        // Une ou deux différences sont tolérées selon la longueur des titres.
        if (distance <= 1 && c.length >= 5 && e.length >= 5) return true
        if (distance <= 2 && c.length >= 8 && e.length >= 8) return true
        // Un titre qui contient l'autre est considéré comme le même album.
        return c.length >= 5 && e.length >= 5 && (c.contains(e) || e.contains(c))
    }
}
