/*
 * Each collect call collects the preferences flow, routing every snapshot through an
 * OtaEnabledCollector so the caller receives one flag per snapshot.
 */
package com.solvavex.collection.data.local

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

/**
 * OTA enabled flow.
 */
internal class OtaEnabledFlow(
    private val upstream: Flow<Preferences>,
    private val repository: SettingsRepository,
    private val defaultOtaEnabled: Boolean
) : Flow<Boolean> {
    override suspend fun collect(collector: FlowCollector<Boolean>) {
        upstream.collect(OtaEnabledCollector(collector, repository, defaultOtaEnabled))
    }
}
