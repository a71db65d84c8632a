/*
 * Forwards one Discogs token downstream for each preferences snapshot it is given.
 */
package com.solvavex.collection.data.local

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.FlowCollector

/**
 * Maps each preferences snapshot to the Discogs token.
 */
internal class DiscogsTokenCollector(
    private val downstream: FlowCollector<String>,
    private val repository: SettingsRepository,
    private val defaultDiscogsToken: String
) : FlowCollector<Preferences> {
    override suspend fun emit(value: Preferences) {
        // Only an absent key falls back to the default; any stored value is emitted as it is.
        downstream.emit(value[repository.KEY_DISCOGS] ?: defaultDiscogsToken)
    }
}
