/*
 * Adapts a Preferences flow into a Boolean flow by wrapping each downstream collector in
 * AutoRefreshCollector.
 */
package com.solvavex.collection.data.local

import androidx.datastore.preferences.core.Preferences

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

class AutoRefreshFlow(
    private val upstream: Flow<Preferences>,
    private val repository: SettingsRepository,
) : Flow<Boolean> {
    /**
     * Each collect call starts a fresh upstream collection.
     */
    override suspend fun collect(collector: FlowCollector<Boolean>) {
        upstream.collect(AutoRefreshCollector(collector, repository))
    }
}
