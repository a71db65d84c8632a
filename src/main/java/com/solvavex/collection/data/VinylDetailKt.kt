/*
 * Maps Discogs API release and master responses into VinylDetail. A release supplies every field
 * itself. For a master, the labels, formats, country and notes come from an optional main release.
 * When that release is absent, these fall back to empty lists or null.
 */
@file:JvmName("VinylDetailKt")

package com.solvavex.collection.data

import com.solvavex.collection.remote.discogs.DiscogsMaster
import com.solvavex.collection.remote.discogs.DiscogsRelease

/**
 * Artist names are joined with spaces, and a missing title becomes "". Each format becomes its
 * name plus quantity, such as "Vinyl 2", and a format with neither is dropped. The cover prefers
 * the first image's uri, then its uri150.
 */
fun DiscogsRelease.toDetail() = VinylDetail(
    sourceId = id,
    isMaster = false,
    artist = artists.mapNotNull { it.name }.joinToString(" "),
    title = title ?: "",
    year = year,
    genres = genres,
    styles = styles,
    labels = labels.mapNotNull { it.name },
    formats = formats.mapNotNull { f ->
        listOfNotNull(f.name, f.qty).joinToString(" ").takeIf { it.isNotBlank() }
    },
    country = country,
    tracklist = tracklist.map { TrackDetail(it.position, it.title ?: "", it.duration) },
    coverUrl = images.firstOrNull()?.uri ?: images.firstOrNull()?.uri150,
    notes = notes,
)

/**
 * With no mainRelease, labels and formats stay empty, so a later toVinyl gets a null label, format
 * and support.
 */
fun DiscogsMaster.toDetail(mainRelease: DiscogsRelease? = null) = VinylDetail(
    sourceId = id,
    isMaster = true,
    artist = artists.mapNotNull { it.name }.joinToString(" "),
    title = title ?: "",
    year = year,
    genres = genres,
    styles = styles,
    labels = mainRelease?.labels?.mapNotNull { it.name }.orEmpty(),
    formats = mainRelease?.formats?.mapNotNull { f ->
        listOfNotNull(f.name, f.qty).joinToString(" ").takeIf { it.isNotBlank() }
    }.orEmpty(),
    country = mainRelease?.country,
    tracklist = tracklist.map { TrackDetail(it.position, it.title ?: "", it.duration) },
    coverUrl = images.firstOrNull()?.uri ?: images.firstOrNull()?.uri150,
    notes = mainRelease?.notes,
)
