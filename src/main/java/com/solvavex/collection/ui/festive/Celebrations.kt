package com.solvavex.collection.ui.festive

import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.asSharedFlow

/** Bus léger d'événements festifs (message, confettis). */
object Celebrations {
    /**
     * tryEmit never suspends: four pending events fit; beyond that, or without a collector, events
     * are dropped.
     */
    private val events = MutableSharedFlow<Pair<String, Boolean>>(extraBufferCapacity = 4)
    val flow: SharedFlow<Pair<String, Boolean>> = events.asSharedFlow()

    fun celebrate(message: String, confetti: Boolean = true) {
        events.tryEmit(message to confetti)
    }
}
