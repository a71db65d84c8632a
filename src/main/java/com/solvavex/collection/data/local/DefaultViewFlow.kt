/*
 * Cold Flow of DefaultView: each collect subscribes to upstream anew and routes every preferences
 * snapshot through a fresh DefaultViewCollector.
 */
package com.solvavex.collection.data.local

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

class DefaultViewFlow(
    private val upstream: Flow<Preferences>,
    private val repository: SettingsRepository,
) : Flow<DefaultView> {
    override suspend fun collect(collector: FlowCollector<DefaultView>) {
        upstream.collect(DefaultViewCollector(collector, repository))
    }
}
