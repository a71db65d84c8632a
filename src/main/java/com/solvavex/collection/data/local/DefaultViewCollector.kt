/*
 * Turns each preferences snapshot into one DefaultView emission for the wrapped collector.
 */
package com.solvavex.collection.data.local

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.FlowCollector

class DefaultViewCollector(
    private val collector: FlowCollector<DefaultView>,
    private val repository: SettingsRepository,
) : FlowCollector<Preferences> {
    override suspend fun emit(value: Preferences) {
        // The stored string must match an entry name exactly; a missing key or unknown name yields
        // GLOBAL, so downstream never receives null.
        collector.emit(
            DefaultView.entries.firstOrNull { it.name == value[repository.KEY_DEFAULT_VIEW] }
                ?: DefaultView.GLOBAL
        )
    }
}
