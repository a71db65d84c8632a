/*
 * Emits the parsed sent share requests list for every preferences snapshot.
 */
package com.solvavex.collection.data.local

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.FlowCollector

/**
 * Parses the comma-separated sent share requests into a distinct, non-blank list.
 */
internal class SentShareRequestsCollector(
    private val downstream: FlowCollector<List<String>>,
    private val repository: SettingsRepository
) : FlowCollector<Preferences> {
    override suspend fun emit(value: Preferences) {
        val stored = value[repository.KEY_SENT_SHARE_REQUESTS].orEmpty()
        // " a, ,b,a" trims to a, blank, b, a, then drops the blank and the repeat, giving [a, b];
        // an absent key yields an empty list.
        val items = stored.split(",")
            .map { it.trim() }
            .filter { it.isNotBlank() }
            .distinct()
        downstream.emit(items)
    }
}
