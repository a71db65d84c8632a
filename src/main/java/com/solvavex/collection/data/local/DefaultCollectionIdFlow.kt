package com.solvavex.collection.data.local

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

/**
 * Cold flow: each collect subscribes to upstream anew and passes every preferences snapshot to
 * CollectionIdCollector.
 */
class DefaultCollectionIdFlow(
    private val upstream: Flow<Preferences>,
    private val repository: SettingsRepository,
    private val defaultCollectionId: String,
) : Flow<String> {
    override suspend fun collect(collector: FlowCollector<String>) {
        upstream.collect(CollectionIdCollector(collector, repository, defaultCollectionId))
    }
}
