/*
 * Emits the OTA enabled flag for each preferences snapshot.
 */
package com.solvavex.collection.data.local

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.FlowCollector

/**
 * OTA enabled collector.
 */
internal class OtaEnabledCollector(
    private val downstream: FlowCollector<Boolean>,
    private val repository: SettingsRepository,
    private val defaultOtaEnabled: Boolean
) : FlowCollector<Preferences> {
    override suspend fun emit(value: Preferences) {
        // An unset key emits the default, while a stored false is kept, since only null triggers
        // the fallback.
        downstream.emit(value[repository.KEY_OTA_ENABLED] ?: defaultOtaEnabled)
    }
}
