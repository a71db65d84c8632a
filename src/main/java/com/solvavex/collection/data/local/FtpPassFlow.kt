/*
 * Cold Flow<String> of the KEY_FTP_PASS value: each collect subscribes to upstream again and wraps
 * the downstream collector in a new FtpPassCollector.
 */
package com.solvavex.collection.data.local

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

class FtpPassFlow(
    private val upstream: Flow<Preferences>,
    private val repository: SettingsRepository,
    private val defaultFtpPass: String,
) : Flow<String> {
    override suspend fun collect(collector: FlowCollector<String>) {
        upstream.collect(FtpPassCollector(collector, repository, defaultFtpPass))
    }
}
