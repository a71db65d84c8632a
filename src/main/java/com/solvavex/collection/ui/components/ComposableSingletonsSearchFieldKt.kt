/*
 * Holds two composable lambdas that draw the search field's icons. Each is created once, when the
 * object is first used, and can be passed to any slot that takes a `@Composable () -> Unit`.
 */
package com.solvavex.collection.ui.components

import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Search
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.unit.dp
import com.solvavex.collection.R

// Shared icon content used by the search field: the voice-search icon and the search icon.
object ComposableSingletonsSearchFieldKt {
    /**
     * Draws a drawable resource fixed at 18dp and tinted with the theme's onSurfaceVariant colour.
     * The French content description is what accessibility services read aloud.
     */
    internal val micIcon: @Composable () -> Unit = {
        Icon(
            painterResource(R.drawable.ic_mic),
            "Rechercher par voix",
            Modifier.size(18.dp),
            tint = MaterialTheme.colorScheme.onSurfaceVariant,
        )
    }

    /**
     * Uses the Material filled search vector at Icon's default size. Its primary tint sets it
     * apart from the muted microphone icon.
     */
    internal val searchIcon: @Composable () -> Unit = {
        Icon(
            Icons.Filled.Search,
            "Rechercher",
            tint = MaterialTheme.colorScheme.primary,
        )
    }
}
