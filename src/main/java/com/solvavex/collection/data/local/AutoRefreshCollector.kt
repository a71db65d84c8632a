/*
 * Converts each upstream Preferences value into the auto-refresh Boolean, emitting true when the
 * key is unset.
 */
package com.solvavex.collection.data.local

import androidx.datastore.preferences.core.Preferences

import kotlinx.coroutines.flow.FlowCollector

class AutoRefreshCollector<T>(
    private val collector: FlowCollector<Boolean>,
    private val repository: SettingsRepository,
) : FlowCollector<T> {
    override suspend fun emit(value: T) {
        // Any value that is not Preferences throws ClassCastException.
        val prefs = value as Preferences
        collector.emit(prefs[repository.KEY_AUTO_REFRESH] ?: true)
    }
}
