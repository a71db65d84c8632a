/*
 * Sort keys for the collection, each paired with its label text.
 */
package com.solvavex.collection.ui.screens.collection

enum class SortBy(val label: String) {
    ARTISTE("Artiste"),
    TITRE("Titre"),
    ANNEE("Année"),
}
