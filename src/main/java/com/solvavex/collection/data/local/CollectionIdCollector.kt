/*
 * Forwards one collection id string downstream for every preferences snapshot an upstream flow
 * emits to it.
 */
package com.solvavex.collection.data.local

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.FlowCollector

/**
 * Collector mapping each preferences snapshot to the collection id.
 */
internal class CollectionIdCollector(
    private val downstream: FlowCollector<String>,
    private val repository: SettingsRepository,
    private val defaultCollectionId: String
) : FlowCollector<Preferences> {
    override suspend fun emit(value: Preferences) {
        // A missing key yields the default id, so downstream never sees null.
        downstream.emit(value[repository.KEY_COLLECTION_ID] ?: defaultCollectionId)
    }
}
