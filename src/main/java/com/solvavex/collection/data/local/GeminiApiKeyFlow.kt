/*
 * Each collect call collects the preferences flow anew, wrapping the caller's collector in a
 * GeminiApiKeyCollector, so every snapshot reaches the caller as a key.
 */
package com.solvavex.collection.data.local

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

/**
 * Gemini API key flow.
 */
internal class GeminiApiKeyFlow(
    private val upstream: Flow<Preferences>,
    private val repository: SettingsRepository,
    private val defaultGeminiApiKey: String
) : Flow<String> {
    override suspend fun collect(collector: FlowCollector<String>) {
        upstream.collect(GeminiApiKeyCollector(collector, repository, defaultGeminiApiKey))
    }
}
