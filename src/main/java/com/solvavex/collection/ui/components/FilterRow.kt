/*
 * Shows three labelled checkboxes in one row, each reading its checked state from a SearchFilters
 * value. A tap only calls the matching no-argument callback. The caller owns the state and must
 * pass a new SearchFilters before the box changes.
 */
package com.solvavex.collection.ui.components

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Checkbox
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.solvavex.collection.data.SearchFilters

@Composable
fun FilterRow(
    filters: SearchFilters,
    onVinyls: () -> Unit,
    onCds: () -> Unit,
    onEuropeOnly: () -> Unit,
    modifier: Modifier = Modifier,
) {
    // The weights 1, 0.5 and 1 sum to 2.5, so the CD cell gets one fifth of the width and each
    // other cell gets two fifths.
    Row(
        modifier = modifier.fillMaxWidth().padding(horizontal = 12.dp),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // The "Solvavex" label is bound to the vinyls flag and the onVinyls callback.
        FilterCheck("Solvavex", filters.vinyls, onVinyls, Modifier.weight(1f))
        FilterCheck("CD", filters.cds, onCds, Modifier.weight(0.5f))
        FilterCheck("France / Europe", filters.europeOnly, onEuropeOnly, Modifier.weight(1f))
    }
}

@Composable
private fun FilterCheck(
    label: String,
    checked: Boolean,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
) {
    Row(
        modifier = modifier,
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // The new value from the Checkbox is dropped. The caller toggles the flag itself, so the
        // displayed state always comes from `checked`.
        Checkbox(checked = checked, onCheckedChange = { onClick() })
        Text(label, style = MaterialTheme.typography.bodySmall, color = MaterialTheme.colorScheme.onSurface)
    }
}
