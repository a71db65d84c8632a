package com.solvavex.collection.remote.gemini

import kotlinx.serialization.Serializable

@Serializable
data class GeminiContent(val parts: List<GeminiPart> = emptyList(), val role: String? = null)

@Serializable
data class GeminiCandidate(val content: GeminiContent? = null)

/** Réponse attendue du modèle : {"artist": "...", "album": "..."}. */
@Serializable
data class CoverGuess(val artist: String? = null, val album: String? = null) {
    /** A guess names at least an artist or an album; blank values count as missing. */
    fun isValid(): Boolean = !artist.isNullOrBlank() || !album.isNullOrBlank()
}
