/*
 * Serializable price: value defaults to 0.0, currency to null.
 */
package com.solvavex.collection.remote.discogs

import kotlinx.serialization.Serializable

@Serializable
data class DiscogsPrice(val value: Double = 0.0, val currency: String? = null)
