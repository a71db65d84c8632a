/*
 * Describes an available app update: version, APK link, changelog and forced flag.
 */
package com.solvavex.collection.data.backup

data class OtaUpdateInfo(
    val version: String,
    val apkUrl: String,
    val changelog: String = "",
    val forceUpdate: Boolean = false,
)
