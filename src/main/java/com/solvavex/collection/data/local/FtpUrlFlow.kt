/*
 * Cold Flow<String> of the KEY_FTP_URL value: each collect subscribes to upstream again and wraps
 * the downstream collector in a new FtpUrlCollector.
 */
package com.solvavex.collection.data.local

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

class FtpUrlFlow(
    private val upstream: Flow<Preferences>,
    private val repository: SettingsRepository,
    private val defaultFtpUrl: String,
) : Flow<String> {
    override suspend fun collect(collector: FlowCollector<String>) {
        upstream.collect(FtpUrlCollector(collector, repository, defaultFtpUrl))
    }
}
