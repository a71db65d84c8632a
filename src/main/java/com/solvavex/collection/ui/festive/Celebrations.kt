/*
 * Relays celebration messages, each with a confetti flag, to collectors of flow, and plays a short
 * notification beep unless animations are reduced.
 */
package com.solvavex.collection.ui.festive

import android.content.Context
import android.media.AudioManager
import android.media.ToneGenerator
import android.os.Handler
import android.os.Looper
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.asSharedFlow

/** Bus léger d'événements festifs (message, confettis). */
object Celebrations {
    /**
     * Nothing is replayed, so events sent while no collector is active are lost; up to four may
     * wait for slow collectors.
     */
    private val events = MutableSharedFlow<Pair<String, Boolean>>(extraBufferCapacity = 4)
    val flow: SharedFlow<Pair<String, Boolean>> = events.asSharedFlow()

    fun celebrate(message: String, confetti: Boolean = true) {
        events.tryEmit(message to confetti)
    }

    /** Bruitage : un court bip système, muet quand la plateforme réduit les animations. */
    fun playSound(context: Context) {
        if (animationsReduced(context)) return
        val tone = runCatching { ToneGenerator(AudioManager.STREAM_NOTIFICATION, 60) }.getOrNull() ?: return
        tone.startTone(ToneGenerator.TONE_PROP_ACK, 150)
        // Release waits 300 ms so the 150 ms tone ends first.
        Handler(Looper.getMainLooper()).postDelayed({ tone.release() }, 300)
    }
}
