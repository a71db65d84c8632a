package com.solvavex.collection.remote.discogs

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/** Fiche d'une release Discogs (GET releases/{id}); missing keys decode as empty or null. */
@Serializable
data class DiscogsRelease(
    val id: Long,
    val title: String? = null,
    val year: Int? = null,
    val artists: List<DiscogsArtist> = emptyList(),
    val genres: List<String> = emptyList(),
    val styles: List<String> = emptyList(),
    val labels: List<DiscogsLabel> = emptyList(),
    val formats: List<DiscogsFormat> = emptyList(),
    val country: String? = null,
    val tracklist: List<DiscogsTrack> = emptyList(),
    val images: List<DiscogsImage> = emptyList(),
    val notes: String? = null,
)

/** Fiche d'un master Discogs (GET masters/{id}); mainRelease is the id of its main release. */
@Serializable
data class DiscogsMaster(
    val id: Long,
    val title: String? = null,
    val year: Int? = null,
    val artists: List<DiscogsArtist> = emptyList(),
    val genres: List<String> = emptyList(),
    val styles: List<String> = emptyList(),
    val tracklist: List<DiscogsTrack> = emptyList(),
    val images: List<DiscogsImage> = emptyList(),
    @SerialName("main_release") val mainRelease: Long? = null,
)

@Serializable
data class DiscogsArtist(val name: String? = null)

@Serializable
data class DiscogsFormat(val name: String? = null, val qty: String? = null)

@Serializable
data class DiscogsTrack(val position: String? = null, val title: String? = null, val duration: String? = null)

@Serializable
data class DiscogsImage(val uri: String? = null, val uri150: String? = null)
