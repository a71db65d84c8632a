/*
 * Models the decoded response body, which holds only a candidates list.
 */
package com.solvavex.collection.remote.gemini

import kotlinx.serialization.Serializable

/**
 * The emptyList default lets decoding succeed when the JSON omits candidates, leaving an empty
 * list.
 */
@Serializable
data class GeminiResponse(val candidates: List<GeminiCandidate> = emptyList())
