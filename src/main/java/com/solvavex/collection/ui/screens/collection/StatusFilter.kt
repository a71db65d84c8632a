/*
 * Status filter choices, each with a label; toStatus maps each choice to its matching VinylStatus.
 */
package com.solvavex.collection.ui.screens.collection

import com.solvavex.collection.data.local.VinylStatus

enum class StatusFilter(val label: String) {
    TOUS("Tous"),
    POSSEDE("Possédés"),
    SOUHAITE("Souhaités"),
    DISPONIBLE("Disponibles");

    /**
     * TOUS has no VinylStatus counterpart, so it yields null.
     */
    fun toStatus(): VinylStatus? = when (this) {
        TOUS -> null
        POSSEDE -> VinylStatus.POSSEDE
        SOUHAITE -> VinylStatus.SOUHAITE
        DISPONIBLE -> VinylStatus.DISPONIBLE
    }
}
