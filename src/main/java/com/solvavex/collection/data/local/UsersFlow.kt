/*
 * Cold Flow of user lists: every collect starts a new upstream collection whose snapshots a fresh
 * UsersCollector parses and forwards.
 */
package com.solvavex.collection.data.local

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

class UsersFlow(
    private val upstream: Flow<Preferences>,
    private val repository: SettingsRepository,
) : Flow<List<User>> {
    override suspend fun collect(collector: FlowCollector<List<User>>) {
        upstream.collect(UsersCollector(collector, repository))
    }
}
