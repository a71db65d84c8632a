/*
 * Renders a small text button that increments a shared integer seed on each click, so composables
 * reading that state recompose.
 */
package com.solvavex.collection.ui.festive

import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.remember
import androidx.compose.ui.unit.sp

/**
 * Content lambda for the TextButton in [GreetingCard].
 */
private class GreetingCardButton(private val seed: MutableIntState) {
    @Composable
    fun Content() {
        // remember keeps one onClick lambda across recompositions, bound to the seed from the
        // first composition.
        TextButton(
            onClick = remember { { seed.intValue++ } },
            content = {
                Text("Action secrète ✨", fontSize = 12.sp, maxLines = 1)
            }
        )
    }
}
