/*
 * Moves collection database files, shared UTF-8 text lists and vinyl cover images between the app
 * and an FTP server, opening a fresh FTPClient for every call. Each suspend operation runs on
 * Dispatchers.IO and returns false or null straight away when host or user is blank. Otherwise it
 * connects, logs in and switches to binary mode, then tries the transfer in active mode and
 * retries in passive mode only if the first attempt returned false or threw. Remote paths come
 * from remoteFileName, sharingFileName and coverFileName, which all sit under ROOT_PREFIX and trim
 * the collection id. Nothing is shared between calls, and once past the configuration check every
 * call logs out and disconnects in finally.
 */
package com.solvavex.collection.data.backup

import java.io.ByteArrayOutputStream
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.apache.commons.net.ftp.FTP
import org.apache.commons.net.ftp.FTPClient

/**
 * Sauvegarde FTP des collections.
 *
 * Chaque collection est synchronisée dans son propre fichier sur le NAS :
 *   {ROOT_PREFIX}solvavex_{collectionId}.db
 *
 * Par défaut ROOT_PREFIX = "FTP/solvavex_collection/". Pour utiliser un autre
 * répertoire de base, modifier la constante ci-dessous avant de compiler.
 */
object FtpSync {

    // Répertoire de base FTP/NAS.
    private const val ROOT_PREFIX = "FTP/solvavex_collection/"

    /**
     * The port is fixed; no method takes a port argument.
     */
    const val PORT = 21

    /**
     * Only surrounding whitespace is removed, so " abc " gives
     * "FTP/solvavex_collection/solvavex_abc.db"; other characters go into the path unchanged.
     */
    fun remoteFileName(collectionId: String): String =
        "${ROOT_PREFIX}solvavex_${collectionId.trim()}.db"

    /**
     * Timeouts are in milliseconds: 3 s to open the control connection and 10 s for socket reads
     * once connected. UTF-8 control encoding lets non-ASCII ids appear in remote paths.
     */
    private fun newClient(): FTPClient = FTPClient().apply {
        connectTimeout = 3000
        defaultTimeout = 10000
        controlEncoding = "UTF-8"
    }

    /**
     * The password is not checked, so an empty password still counts as configured.
     */
    private fun isConfigured(host: String, user: String): Boolean =
        host.isNotBlank() && user.isNotBlank()

    /**
     * Répond à la question "Est-ce que cette collectionId existe sur le FTP ?"
     * — listFiles renvoie un tableau vide si le fichier n'existe pas.
     */
    suspend fun exists(host: String, user: String, pass: String, collectionId: String): Boolean =
        withContext(Dispatchers.IO) {
            if (!isConfigured(host, user)) return@withContext false
            val remoteName = remoteFileName(collectionId)
            val ftp = newClient()
            try {
                ftp.connect(host, PORT)
                // A rejected login returns early, but the finally block below still logs out and
                // disconnects.
                if (!ftp.login(user, pass)) return@withContext false
                ftp.setFileType(FTP.BINARY_FILE_TYPE)
                var found = false
                // Exceptions are swallowed so that passive mode still gets its turn. A missing
                // file yields an empty array rather than an error, so an absent file costs two
                // listings.
                try { ftp.enterLocalActiveMode(); found = ftp.listFiles(remoteName).isNotEmpty() } catch (e: Exception) {}
                if (!found) try { ftp.enterLocalPassiveMode(); found = ftp.listFiles(remoteName).isNotEmpty() } catch (e: Exception) {}
                // A network failure in both modes also ends as false, so callers cannot tell
                // "absent" from "unreachable".
                found
            } catch (e: Exception) {
                false
            } finally {
                // runCatching keeps a failed logout from skipping disconnect or replacing the
                // result already chosen.
                runCatching { ftp.logout() }
                runCatching { ftp.disconnect() }
            }
        }

    /**
     * Télécharge le fichier de la collection et renvoie son contenu.
     * Renvoie null en cas d'échec.
     */
    suspend fun download(host: String, user: String, pass: String, collectionId: String): ByteArray? =
        withContext(Dispatchers.IO) {
            if (!isConfigured(host, user)) return@withContext null
            val remoteName = remoteFileName(collectionId)
            val ftp = newClient()
            try {
                ftp.connect(host, PORT)
                if (!ftp.login(user, pass)) return@withContext null
                ftp.setFileType(FTP.BINARY_FILE_TYPE)
                val out = ByteArrayOutputStream()
                var ok = false
                // retrieveFile writes straight into out, so a transfer that fails midway can leave
                // partial bytes there.
                try { ftp.enterLocalActiveMode(); ok = ftp.retrieveFile(remoteName, out) } catch (e: Exception) {}
                // reset drops any bytes from the failed active attempt so the passive download
                // does not get appended after them.
                if (!ok) { out.reset(); try { ftp.enterLocalPassiveMode(); ok = ftp.retrieveFile(remoteName, out) } catch (e: Exception) {} }
                // null covers a missing file, a refused transfer and any error alike.
                if (!ok) return@withContext null
                out.toByteArray()
            } catch (e: Exception) { null } finally {
                runCatching { ftp.logout() }
                runCatching { ftp.disconnect() }
            }
        }

    /** Envoie le fichier de la collection (création ou écrasement). */
    suspend fun upload(host: String, user: String, pass: String, collectionId: String, data: ByteArray): Boolean =
        withContext(Dispatchers.IO) {
            if (!isConfigured(host, user)) return@withContext false
            val remoteName = remoteFileName(collectionId)
            val ftp = newClient()
            try {
                ftp.connect(host, PORT)
                if (!ftp.login(user, pass)) return@withContext false
                ftp.setFileType(FTP.BINARY_FILE_TYPE)
                var ok = false
                try {
                    ftp.enterLocalActiveMode()
                    // A new input stream is built for each attempt because a failed attempt may
                    // already have consumed part of the previous one.
                    ok = ftp.storeFile(remoteName, java.io.ByteArrayInputStream(data))
                } catch (e: Exception) {}
                if (!ok) {
                    try {
                        ftp.enterLocalPassiveMode()
                        ok = ftp.storeFile(remoteName, java.io.ByteArrayInputStream(data))
                    } catch (e: Exception) {}
                }
                // true only when one of the two storeFile calls reported completion; an existing
                // file at the same path is overwritten.
                ok
            } catch (e: Exception) {
                false
            } finally {
                runCatching { ftp.logout() }
                runCatching { ftp.disconnect() }
            }
        }

    // ── Partage collaboratif ────────────────────────────────────
    // Fichiers texte (UTF-8, une ligne par élément) sur le NAS.

    fun coverFileName(collectionId: String, vinyleId: Long): String =
        "${ROOT_PREFIX}covers_solvavex_${collectionId.trim()}_$vinyleId.jpg"

    /**
     * The suffix is not trimmed; sharingFileName("abc", "members") gives
     * "FTP/solvavex_collection/solvavex_abc_members.txt", distinct from the .db file by its suffix
     * and extension.
     */
    fun sharingFileName(collectionId: String, suffix: String): String =
        "${ROOT_PREFIX}solvavex_${collectionId.trim()}_$suffix.txt"

    /** Lit un fichier texte du NAS (null si absent ou erreur réseau). */
    suspend fun downloadText(host: String, user: String, pass: String, remote: String): String? =
        withContext(Dispatchers.IO) {
            if (!isConfigured(host, user)) return@withContext null
            val ftp = newClient()
            try {
                ftp.connect(host, PORT)
                if (!ftp.login(user, pass)) return@withContext null
                // Binary mode keeps the bytes exactly as stored, so line endings are not converted
                // and the UTF-8 decoding below sees the raw file.
                ftp.setFileType(FTP.BINARY_FILE_TYPE)
                val out = ByteArrayOutputStream()
                var ok = false
                try { ftp.enterLocalActiveMode(); ok = ftp.retrieveFile(remote, out) } catch (e: Exception) {}
                // Same active-then-passive retry as download, with reset to drop partial bytes.
                if (!ok) { out.reset(); try { ftp.enterLocalPassiveMode(); ok = ftp.retrieveFile(remote, out) } catch (e: Exception) {} }
                if (!ok) return@withContext null
                // Invalid UTF-8 sequences are replaced during decoding rather than raising an
                // error.
                String(out.toByteArray(), Charsets.UTF_8)
            } catch (e: Exception) { null } finally {
                runCatching { ftp.logout() }
                runCatching { ftp.disconnect() }
            }
        }

    /** Écrit un fichier texte sur le NAS (création ou écrasement). */
    suspend fun uploadText(host: String, user: String, pass: String, remote: String, text: String): Boolean =
        withContext(Dispatchers.IO) {
            if (!isConfigured(host, user)) return@withContext false
            val ftp = newClient()
            try {
                ftp.connect(host, PORT)
                if (!ftp.login(user, pass)) return@withContext false
                ftp.setFileType(FTP.BINARY_FILE_TYPE)
                var ok = false
                try {
                    ftp.enterLocalActiveMode()
                    // Encoding to UTF-8 matches the decoding in downloadText, so a round trip
                    // keeps non-ASCII text intact.
                    ok = ftp.storeFile(remote, java.io.ByteArrayInputStream(text.toByteArray(Charsets.UTF_8)))
                } catch (e: Exception) {}
                if (!ok) {
                    try {
                        ftp.enterLocalPassiveMode()
                        // The text is encoded again here for the same reason a fresh stream is
                        // built in upload.
                        ok = ftp.storeFile(remote, java.io.ByteArrayInputStream(text.toByteArray(Charsets.UTF_8)))
                    } catch (e: Exception) {}
                }
                ok
            } catch (e: Exception) {
                false
            } finally {
                runCatching { ftp.logout() }
                runCatching { ftp.disconnect() }
            }
        }

    /** Découpe un fichier texte en lignes non vides et uniques. */
    fun parseLines(text: String?): List<String> =
        text.orEmpty().lineSequence().map { it.trim() }.filter { it.isNotBlank() }.distinct().toList()

    /** Envoie la pochette d'un vinyle sur le NAS. Renvoie son nom distant ou null. */
    suspend fun uploadCover(
        host: String, user: String, pass: String,
        collectionId: String, vinyleId: Long, data: ByteArray,
    ): String? = withContext(Dispatchers.IO) {
        if (!isConfigured(host, user)) return@withContext null
        // For collection "abc" and vinyl 42 this is
        // "FTP/solvavex_collection/covers_solvavex_abc_42.jpg"; uploading again for the same vinyl
        // overwrites it.
        val remote = coverFileName(collectionId, vinyleId)
        val ftp = newClient()
        try {
            ftp.connect(host, PORT)
            if (!ftp.login(user, pass)) return@withContext null
            ftp.setFileType(FTP.BINARY_FILE_TYPE)
            var ok = false
            try {
                ftp.enterLocalActiveMode()
                ok = ftp.storeFile(remote, java.io.ByteArrayInputStream(data))
            } catch (e: Exception) {}
            if (!ok) {
                try {
                    ftp.enterLocalPassiveMode()
                    ok = ftp.storeFile(remote, java.io.ByteArrayInputStream(data))
                } catch (e: Exception) {}
            }
            // The remote path is returned so the caller can record where the cover was stored;
            // null means neither mode succeeded.
            if (ok) remote else null
        } catch (e: Exception) {
            null
        } finally {
            runCatching { ftp.logout() }
            runCatching { ftp.disconnect() }
        }
    }
}
