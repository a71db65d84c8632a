package com.solvavex.collection.ui.festive

import androidx.compose.ui.graphics.Color

/** One confetti particle. */
internal data class Piece(
    val x: Float,
    val drift: Float,
    val speed: Float,
    val spin: Float,
    val color: Color,
    val round: Boolean,
)
