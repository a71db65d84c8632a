/*
 * Adapts the preferences flow into a flow of OTA URL strings; collection is delegated upstream
 * through an OtaUrlCollector created per collect call.
 */
package com.solvavex.collection.data.local

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

/**
 * OTA URL flow.
 */
internal class OtaUrlFlow(
    private val upstream: Flow<Preferences>,
    private val repository: SettingsRepository,
    private val defaultOtaUrl: String
) : Flow<String> {
    override suspend fun collect(collector: FlowCollector<String>) {
        upstream.collect(OtaUrlCollector(collector, repository, defaultOtaUrl))
    }
}
