/*
 * Describes the request body as one contents list, which kotlinx.serialization encodes.
 */
package com.solvavex.collection.remote.gemini

import kotlinx.serialization.Serializable

@Serializable
data class GeminiRequest(val contents: List<GeminiContent>)
