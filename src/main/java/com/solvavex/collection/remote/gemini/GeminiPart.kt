/*
 * Serializable message part carrying text or inline data; either field defaults to null when
 * absent.
 */
package com.solvavex.collection.remote.gemini

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class GeminiPart(
    val text: String? = null,
    @SerialName("inline_data") val inlineData: GeminiInlineData? = null,
)
