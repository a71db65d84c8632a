/*
 * Holds everything the shared collections screen draws, and rebuild replaces the whole value on
 * each change.
 */
package com.solvavex.collection.ui.screens.shared

data class SharedCollectionsUiState(
    val me: String = "",
    val myVinylCount: Int = 0,
    val sharedFamilies: List<SharedFamily> = emptyList(),
    val incomingRequests: List<String> = emptyList(),
    val loading: Boolean = false,
    val error: String? = null,
    val message: String? = null,
)
