/*
 * Maps each incoming preferences snapshot to the Gemini API key, or the default when unset, and
 * emits it downstream, so upstream waits while each key is handled.
 */
package com.solvavex.collection.data.local

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.FlowCollector

/**
 * Gemini API key collector.
 */
internal class GeminiApiKeyCollector(
    private val downstream: FlowCollector<String>,
    private val repository: SettingsRepository,
    private val defaultGeminiApiKey: String
) : FlowCollector<Preferences> {
    override suspend fun emit(value: Preferences) {
        downstream.emit(value[repository.KEY_GEMINI] ?: defaultGeminiApiKey)
    }
}
