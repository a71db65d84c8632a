package com.solvavex.collection.data.local

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

/**
 * Flow of the stored Discogs token, falling back to the default when unset.
 */
internal class DiscogsTokenFlow(
    private val upstream: Flow<Preferences>,
    private val repository: SettingsRepository,
    private val defaultDiscogsToken: String
) : Flow<String> {
    override suspend fun collect(collector: FlowCollector<String>) {
        // Each collect call gets its own DiscogsTokenCollector, so one token is emitted per
        // upstream preferences snapshot.
        upstream.collect(DiscogsTokenCollector(collector, repository, defaultDiscogsToken))
    }
}
