/*
 * Holds one track's position, title and duration; only the title is required.
 */
package com.solvavex.collection.data

data class TrackDetail(
    val position: String?,
    val title: String,
    val duration: String?
)
