/*
 * Lists the resale orderings, each carrying a French text label.
 */
package com.solvavex.collection.ui.screens.stats

enum class ResaleSort(val label: String) {
    PRICE_DESC("Prix décroissant"),
    PRICE_ASC("Prix croissant"),
    ARTIST("Artiste A → Z"),
    OWNER("Propriétaire"),
}
