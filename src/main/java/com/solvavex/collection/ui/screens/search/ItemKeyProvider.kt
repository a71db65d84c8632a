package com.solvavex.collection.ui.screens.search

/** Fournisseur de clé de l'item à l'index (pure réindexation items()). */
internal class ItemKeyProvider(
    private val key: (Any?) -> Any,
    private val items: List<Any?>,
) : (Int) -> Any {
    /**
     * Throws IndexOutOfBoundsException when index is outside items; keys must be non-null.
     */
    override fun invoke(index: Int): Any = key(items[index])
}
