/*
 * Describes one other collection and whether sharing is granted or requested.
 */
package com.solvavex.collection.ui.screens.shared

data class SharedFamily(
    val id: String,
    val name: String,
    val vinylCount: Int,
    val granted: Boolean,
    val requesting: Boolean,
)
