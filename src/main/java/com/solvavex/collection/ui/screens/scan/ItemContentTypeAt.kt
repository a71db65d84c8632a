/*
 * Adapts an item-based content-type function into an index lookup over a fixed list.
 */
package com.solvavex.collection.ui.screens.scan

internal class ItemContentTypeAt(
    private val contentType: (Any?) -> Any?,
    private val items: List<*>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? {
        return contentType(items[index])
    }
}
