/*
 * Emits the stored OTA URL, or the given default when its key is absent, for each preferences
 * snapshot it receives.
 */
package com.solvavex.collection.data.local

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.FlowCollector

/**
 * OTA URL collector.
 */
internal class OtaUrlCollector(
    private val downstream: FlowCollector<String>,
    private val repository: SettingsRepository,
    private val defaultOtaUrl: String
) : FlowCollector<Preferences> {
    override suspend fun emit(value: Preferences) {
        downstream.emit(value[repository.KEY_OTA_URL] ?: defaultOtaUrl)
    }
}
