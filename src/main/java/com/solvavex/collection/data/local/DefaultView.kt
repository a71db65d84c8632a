package com.solvavex.collection.data.local

/** Vue d'arrivée de l'app : la collection globale, ou "Ma collection". */
enum class DefaultView(val label: String) {
    /**
     * Label text is independent of the constant name used in code.
     */
    GLOBAL("Global"),
    MA_COLLECTION("Ma collection")
}
