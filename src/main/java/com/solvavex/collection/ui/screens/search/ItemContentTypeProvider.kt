package com.solvavex.collection.ui.screens.search

/** Fournisseur de contentType de l'item à l'index (pure réindexation items()). */
internal class ItemContentTypeProvider(
    private val contentType: (Any?) -> Any?,
    private val items: List<Any?>,
) : (Int) -> Any? {
    /**
     * Same index bounds as ItemKeyProvider; here a null content type is allowed.
     */
    override fun invoke(index: Int): Any? = contentType(items[index])
}
