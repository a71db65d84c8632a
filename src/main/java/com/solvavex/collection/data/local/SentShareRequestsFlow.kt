/*
 * Each collect call collects the preferences flow through a SentShareRequestsCollector, so the
 * caller receives a freshly parsed list for every snapshot, even when it matches the previous one.
 */
package com.solvavex.collection.data.local

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

/**
 * Flow of the sent share requests stored in the preferences.
 */
internal class SentShareRequestsFlow(
    private val upstream: Flow<Preferences>,
    private val repository: SettingsRepository
) : Flow<List<String>> {
    override suspend fun collect(collector: FlowCollector<List<String>>) {
        upstream.collect(SentShareRequestsCollector(collector, repository))
    }
}
