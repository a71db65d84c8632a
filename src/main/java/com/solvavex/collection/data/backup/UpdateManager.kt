/*
 * Checks an FTP server for a newer app release and downloads its APK for installation. Each
 * suspend call creates its own FTPClient from newClient, logs in, switches to binary transfers,
 * and logs out and disconnects in finally. Both the version text and the APK are fetched in
 * passive mode first, with active mode as the fallback. installApk passes a downloaded path on to
 * OtaUpdateManager.
 */
package com.solvavex.collection.data.backup

import android.content.Context
import android.os.Environment
import android.util.Log
import java.io.ByteArrayOutputStream
import java.io.File
import java.io.FileOutputStream
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.apache.commons.net.ftp.FTP
import org.apache.commons.net.ftp.FTPClient

object UpdateManager {

    private const val TAG = "UpdateManager"

    private const val VERSION_FILE = "FTP/solvavex_collection/version.txt"
    private const val APK_FILE = "FTP/solvavex_collection/app-release.apk"
    private const val UPDATE_DIR = "updates"

    /**
     * Timeouts are in milliseconds: 15 s to connect and 300 s as the default socket timeout.
     */
    private fun newClient(): FTPClient = FTPClient().apply {
        connectTimeout = 15000
        defaultTimeout = 300000
        controlEncoding = "UTF-8"
    }

    suspend fun checkForUpdate(host: String, user: String, pass: String): String? = withContext(Dispatchers.IO) {
        if (host.isBlank() || user.isBlank()) return@withContext null

        val client = newClient()
        try {
            client.connect(host, FtpSync.PORT)
            if (!client.login(user, pass)) {
                Log.w(TAG, "FTP login failed")
                return@withContext null
            }
            client.setFileType(FTP.BINARY_FILE_TYPE)

            val content = downloadFile(client, VERSION_FILE) ?: return@withContext null

            // Everything after the first "version=" becomes the remote version. Content without
            // that marker gives an empty string, and so null.
            val remoteVersion = content.trim().substringAfter("version=", "")
            if (remoteVersion.isEmpty()) return@withContext null

            // Only a strictly newer version is returned. For example, remote "1.10" against
            // "1.9.16" compares 1 with 1, then 10 with 9, giving 1. An equal or older version
            // gives null.
            if (remoteVersion.compareVersions("1.9.16") > 0) remoteVersion else null
        } catch (e: Exception) {
            Log.e(TAG, "Update check failed", e)
            null
        } finally {
            // Cleanup errors are swallowed so they cannot replace the result or an exception
            // already being handled.
            runCatching { client.logout() }
            runCatching { client.disconnect() }
        }
    }

    suspend fun downloadApk(context: Context, host: String, user: String, pass: String): String? = withContext(Dispatchers.IO) {
        if (host.isBlank() || user.isBlank()) return@withContext null

        val client = newClient()
        try {
            client.connect(host, FtpSync.PORT)
            if (!client.login(user, pass)) {
                Log.w(TAG, "FTP login failed")
                return@withContext null
            }
            client.setFileType(FTP.BINARY_FILE_TYPE)

            val outputDir = File(context.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS), UPDATE_DIR)
            outputDir.mkdirs()
            // The local file takes the remote name, app-release.apk, inside the updates folder of
            // the app's external downloads directory.
            val outputFile = File(outputDir, APK_FILE.substringAfterLast('/'))

            // Try passive mode first, then fall back to active mode
            val success = try {
                client.enterLocalPassiveMode()
                FileOutputStream(outputFile).use { client.retrieveFile(APK_FILE, it) }
            } catch (e: Exception) {
                false
            }.let { passiveSuccess ->
                if (passiveSuccess) true
                else {
                    try {
                        client.enterLocalActiveMode()
                        // A new FileOutputStream truncates the file, so bytes left by a failed
                        // passive attempt are overwritten, not appended.
                        FileOutputStream(outputFile).use { client.retrieveFile(APK_FILE, it) }
                    } catch (e: Exception) {
                        false
                    }
                }
            }

            if (!success) {
                // Removes the partial file so installApk cannot later find an incomplete APK.
                outputFile.delete()
                return@withContext null
            }
            outputFile.absolutePath
        } catch (e: Exception) {
            Log.e(TAG, "APK download failed", e)
            null
        } finally {
            runCatching { client.logout() }
            runCatching { client.disconnect() }
        }
    }

    fun installApk(context: Context, apkPath: String) {
        // A missing file is ignored silently, so the caller gets no signal that nothing was
        // installed.
        if (!File(apkPath).exists()) return

        OtaUpdateManager.installApk(context, apkPath)
    }

    /**
     * Returns the remote file's text, or null when both modes fail. The whole file is buffered in
     * memory before being decoded as UTF-8.
     */
    private suspend fun downloadFile(client: FTPClient, remoteFile: String): String? = withContext(Dispatchers.IO) {
        val bos = ByteArrayOutputStream()
        // Try passive mode first, then fall back to active mode
        val success = try {
            client.enterLocalPassiveMode()
            client.retrieveFile(remoteFile, bos)
        } catch (e: Exception) {
            false
        }.let { passiveSuccess ->
            if (passiveSuccess) true
            else {
                // Discards any bytes from the failed passive attempt so the active retry starts
                // from an empty buffer.
                bos.reset()
                try {
                    client.enterLocalActiveMode()
                    client.retrieveFile(remoteFile, bos)
                } catch (e: Exception) {
                    false
                }
            }
        }

        if (!success) return@withContext null
        String(bos.toByteArray(), Charsets.UTF_8)
    }
}

private fun String.compareVersions(other: String): Int {
    val thisParts = split(".")
    val otherParts = other.split(".")
    val maxLen = maxOf(thisParts.size, otherParts.size)
    for (i in 0 until maxLen) {
        val t = thisParts.getOrNull(i)?.toIntOrNull() ?: 0
        val o = otherParts.getOrNull(i)?.toIntOrNull() ?: 0
        when {
            t < o -> return -1
            t > o -> return 1
        }
    }
    return 0
}
