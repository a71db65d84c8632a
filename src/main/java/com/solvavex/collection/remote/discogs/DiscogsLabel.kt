/*
 * Label name and catalog number decoded from JSON; missing keys become null.
 */
package com.solvavex.collection.remote.discogs

import kotlinx.serialization.Serializable

@Serializable
data class DiscogsLabel(
    val name: String? = null,
    val catno: String? = null,
)
