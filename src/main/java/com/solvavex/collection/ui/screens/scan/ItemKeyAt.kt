/*
 * Turns an item key function into an index lookup over the given list.
 */
package com.solvavex.collection.ui.screens.scan

internal class ItemKeyAt(
    private val key: (Any?) -> Any?,
    private val items: List<*>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? {
        return key(items[index])
    }
}
