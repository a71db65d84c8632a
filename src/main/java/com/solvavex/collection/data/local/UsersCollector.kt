/*
 * Emits, per preferences snapshot, the users parsed from the KEY_USERS string.
 */
package com.solvavex.collection.data.local

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.FlowCollector

class UsersCollector(
    private val collector: FlowCollector<List<User>>,
    private val repository: SettingsRepository,
) : FlowCollector<Preferences> {
    /**
     * A missing key gives an empty list; for example "a, ,b" yields two parsed users after
     * trimming and dropping the blank part.
     */
    override suspend fun emit(value: Preferences) {
        // Comma-separated list of serialized users, blank entries skipped
        collector.emit(
            (value[repository.KEY_USERS] ?: "")
                .split(",")
                .map { it.trim() }
                .filter { it.isNotBlank() }
                .map { User.parse(it) }
        )
    }
}
