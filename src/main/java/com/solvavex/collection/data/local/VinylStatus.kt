package com.solvavex.collection.data.local

/** Statut d'un disque dans la collection, stocké sous son nom dans Vinyl.status. */
enum class VinylStatus {
    POSSEDE,
    SOUHAITE,
    DISPONIBLE;

    companion object {
        /** An unknown or missing stored value reads as POSSEDE, Vinyl's default status. */
        fun fromString(value: String?): VinylStatus =
            entries.firstOrNull { it.name.equals(value?.trim(), ignoreCase = true) } ?: POSSEDE
    }
}
