package com.solvavex.collection.remote.gemini

import android.util.Base64
import kotlinx.serialization.json.Json

class GeminiRepository(
    private val api: GeminiApi,
) {

    /**
     * Returns null when there is no candidate, no text part, or no decodable, valid CoverGuess.
     */
    suspend fun identifyCover(jpegBytes: ByteArray): CoverGuess? {
        // NO_WRAP keeps the base64 on one line, with no line breaks.
        val parts = listOf(
            GeminiPart(text = IDENTIFY_PROMPT),
            GeminiPart(
                inlineData = GeminiInlineData(
                    mimeType = "image/jpeg",
                    data = Base64.encodeToString(jpegBytes, Base64.NO_WRAP)
                )
            )
        )
        val request = GeminiRequest(contents = listOf(GeminiContent(parts = parts)))
        // Errors thrown by this call are not caught here and reach the caller.
        val response = api.generateContent(MODEL, request)

        // 1. On prend la première boîte (Candidate)
        val firstCandidate = response.candidates?.firstOrNull() ?: return null
        
        // 2. On ouvre le Content de cette boîte
        val firstContent = firstCandidate.content
        
        // 3. On regarde tous les morceaux (Part), et on cherche celui qui contient du texte
        val textPart = firstContent?.parts?.firstOrNull { it.text != null }
        
        val rawText = textPart?.text ?: return null
        
        return parseCoverGuess(rawText)
    }

    /**
     * Bouclier anti-crashs : isole le bloc JSON, le charge et valide la qualité du modèle.
     */
    private fun parseCoverGuess(raw: String): CoverGuess? {
        // On reconstruit proprement le bloc JSON pour Kotlinx Serialization
        val jsonString = "{ ${raw.substringAfter("{", "").substringBeforeLast("}")} }"

        // Keeps the text between the first "{" and the last "}", so ```json {"a":1} ``` becomes {
        // "a":1 }. Without any "{" it becomes "{  }". Decode errors, including unknown keys under
        // the default Json, turn into null.
        return runCatching {
            Json.decodeFromString<CoverGuess>(jsonString)
        }.getOrNull()?.takeIf { it.isValid() }
    }

    private companion object {
        const val MODEL = "gemini-3.6-flash"

        const val IDENTIFY_PROMPT: String =
            "This is a photo of a vinyl record cover (sleeve or label). " +
                "Identify the album title and the main artist/band. " +
                "Respond ONLY with a strict JSON object of the form " +
                "{\"artist\": \"...\", \"album\": \"...\"} " +
                "without any additional text, explanation, markdown or code fences."
    }
}
