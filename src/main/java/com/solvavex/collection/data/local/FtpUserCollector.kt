/*
 * Forwards the string stored under KEY_FTP_USER for each preferences snapshot, substituting
 * defaultFtpUser when the key is absent, so emissions are never null.
 */
package com.solvavex.collection.data.local

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.FlowCollector

class FtpUserCollector(
    private val collector: FlowCollector<String>,
    private val repository: SettingsRepository,
    private val defaultFtpUser: String,
) : FlowCollector<Preferences> {
    override suspend fun emit(value: Preferences) {
        collector.emit(value[repository.KEY_FTP_USER] ?: defaultFtpUser)
    }
}
