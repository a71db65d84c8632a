/*
 * Maps every item, including null, to a null key.
 */
package com.solvavex.collection.ui.screens.scan

internal object DefaultItemKey : (Any?) -> Any? {
    override fun invoke(item: Any?): Any? {
        return null
    }
}
