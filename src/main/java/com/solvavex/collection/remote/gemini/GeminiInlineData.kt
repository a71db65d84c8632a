/*
 * Serializable inline payload: a MIME type, sent under the key mime_type, plus its data.
 */
package com.solvavex.collection.remote.gemini

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class GeminiInlineData(
    @SerialName("mime_type") val mimeType: String,
    val data: String,
)
