/*
 * Checks a remote JSON manifest for a newer app version, downloads the announced APK and hands it
 * to the system installer. checkForUpdate fetches the manifest text and passes it to
 * parseUpdateInfo. That parser pulls fields out with regexes and compares the version against a
 * fixed version string using compareVersions. A caller then passes the returned apkUrl to
 * downloadApk, and the resulting path to installApk. The network steps return null on any
 * exception instead of throwing.
 */
package com.solvavex.collection.data.backup

import android.content.Context
import android.content.Intent
import android.os.Environment
import android.util.Log
import androidx.core.content.FileProvider
import java.io.File
import java.io.FileOutputStream
import java.net.HttpURLConnection
import java.net.URL
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

object OtaUpdateManager {

    private const val TAG = "OtaUpdateManager"
    private const val UPDATE_DIR = "ota_updates"

    /**
     * Fetches update.json from [updateUrl] and returns update info if a newer version is available.
     */
    suspend fun checkForUpdate(updateUrl: String): OtaUpdateInfo? = withContext(Dispatchers.IO) {
        // A blank URL returns null without opening a connection.
        if (updateUrl.isBlank()) return@withContext null
        try {
            val connection = URL(updateUrl).openConnection() as HttpURLConnection
            connection.connectTimeout = 15_000
            connection.readTimeout = 30_000

            // Any status other than 200 is treated as no update available.
            if (connection.responseCode != HttpURLConnection.HTTP_OK) {
                Log.w(TAG, "Update check failed: HTTP ${connection.responseCode}")
                return@withContext null
            }

            val json = connection.inputStream.bufferedReader().readText()
            connection.disconnect()

            return@withContext parseUpdateInfo(json)
        } catch (e: Exception) {
            Log.e(TAG, "OTA update check failed", e)
            null
        }
    }

    private fun parseUpdateInfo(json: String): OtaUpdateInfo? {
        return try {
            // Simple JSON parser (no external dependencies)
            val version = extractJsonString(json, "version") ?: return null
            val apkUrl = extractJsonString(json, "apkUrl") ?: return null
            val changelog = extractJsonString(json, "changelog") ?: ""
            val forceUpdate = extractJsonBoolean(json, "forceUpdate") ?: false

            val currentVersion = "1.9.16"

            // Example: manifest "1.10.0" against "1.9.16" ties at 1, then 10 beats 9, so an update
            // is offered. An equal or older version returns null.
            if (version.compareVersions(currentVersion) > 0) {
                OtaUpdateInfo(version, apkUrl, changelog, forceUpdate)
            } else {
                null // No update needed
            }
        } catch (e: Exception) {
            Log.e(TAG, "Failed to parse update info", e)
            null
        }
    }

    private fun extractJsonString(json: String, key: String): String? {
        // Matches the first "key": "value" pair whose value is non-empty and contains no double
        // quote. An empty string value therefore yields null, and the key is inserted into the
        // regex unescaped.
        val pattern = """"$key"\s*:\s*"([^"]+)"""".toRegex()
        return pattern.find(json)?.groupValues?.get(1)
    }

    private fun extractJsonBoolean(json: String, key: String): Boolean? {
        // Only unquoted lowercase true or false literals match. A quoted "true" yields null, which
        // the caller turns into false.
        val pattern = """"$key"\s*:\s*(true|false)""".toRegex()
        return pattern.find(json)?.groupValues?.get(1)?.toBoolean()
    }

    /**
     * Downloads the APK from [apkUrl] to external storage.
     * Returns the file path, or null on failure.
     */
    suspend fun downloadApk(context: Context, apkUrl: String): String? = withContext(Dispatchers.IO) {
        if (apkUrl.isBlank()) return@withContext null
        try {
            val dir = File(context.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS), UPDATE_DIR)
            dir.mkdirs()
            // The millisecond timestamp gives each download its own file. Earlier downloads are
            // not deleted here.
            val file = File(dir, "update_${System.currentTimeMillis()}.apk")

            val connection = URL(apkUrl).openConnection() as HttpURLConnection
            connection.connectTimeout = 30_000
            connection.readTimeout = 300_000 // 5 min for large APK

            connection.contentLength

            connection.inputStream.use { input ->
                FileOutputStream(file).use { output ->
                    val buffer = ByteArray(8192)
                    // Copies in 8 KiB chunks until read returns -1, so the whole APK is never held
                    // in memory.
                    while (true) {
                        val read = input.read(buffer)
                        if (read == -1) break
                        output.write(buffer, 0, read)
                    }
                }
            }

            connection.disconnect()
            file.absolutePath
        } catch (e: Exception) {
            Log.e(TAG, "APK download failed", e)
            null
        }
    }

    /**
     * Installs the APK at [apkPath] using the system package installer.
     */
    fun installApk(context: Context, apkPath: String, updateInfo: OtaUpdateInfo? = null) {
        val file = File(apkPath)
        // A missing file makes the call return silently, with no error reported.
        if (!file.exists()) return

        // The authority must match a FileProvider declared for this package name. Otherwise
        // getUriForFile throws.
        val uri = FileProvider.getUriForFile(
            context,
            "${context.packageName}.fileprovider",
            file
        )

        val intent = Intent(Intent.ACTION_VIEW).apply {
            setDataAndType(uri, "application/vnd.android.package-archive")
            // Without this grant the installer cannot read the content URI.
            addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
            putExtra(Intent.EXTRA_TEXT, updateInfo?.changelog ?: "")
        }
        context.startActivity(Intent.createChooser(intent, "Installer la mise à jour"))
    }
}

/**
 * Compares dotted version strings numerically; missing or non-numeric parts count as 0.
 */
private fun String.compareVersions(other: String): Int {
    // Example: "1.9" against "1.9.0" pads the missing third part as 0 and returns 0. A part like
    // "9-beta" is non-numeric and also counts as 0.
    val parts = split(".")
    val otherParts = other.split(".")
    val max = maxOf(parts.size, otherParts.size)
    for (i in 0 until max) {
        val value = parts.getOrNull(i)?.toIntOrNull() ?: 0
        val otherValue = otherParts.getOrNull(i)?.toIntOrNull() ?: 0
        if (value < otherValue) return -1
        if (value > otherValue) return 1
    }
    return 0
}
