package com.solvavex.collection.ui.festive

import android.content.Context
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.flow.FlowCollector

/**
 * Collector for the celebration message flow.
 *
 * On each emission the message is updated. When shouldBurst is true
 * the particle burst is triggered unless the system has requested reduced animations.
 */
internal class CelebrationOverlayCollector<T>(
    private val context: Context,
    private val message: MutableState<String?>,
    private val burst: MutableIntState,
) : FlowCollector<Pair<String, Boolean>> {

    override suspend fun emit(value: Pair<String, Boolean>) {
        val (msg, shouldBurst) = value
        // The message is always updated, even when reduced animations suppress the burst.
        message.value = msg
        // Burst is a counter, so each increment is a new value that observers see, even for
        // back-to-back bursts.
        if (shouldBurst && !animationsReduced(context)) burst.intValue++
    }
}
