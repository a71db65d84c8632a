package com.solvavex.collection.ui.screens.search

/** Fournisseur par défaut de items() renvoyant toujours null. */
internal object NullItemKey : (Any?) -> Any? {
    /**
     * A null key makes the lazy list fall back to position-based identity.
     */
    override fun invoke(item: Any?): Any? = null
}
