/*
 * Keeps a family's view of collection sharing in step with the line-per-code text files on the FTP
 * server and publishes it as a StateFlow. Every public operation except clearMessage() first gets
 * the collection id, host and user from creds(), then launches on an IO coroutine. Each server
 * edit downloads a whole file, changes its list of codes and uploads the whole list back. start()
 * and refresh() rebuild the state from our three files plus the locally stored sent requests,
 * while the other methods edit files and patch the state directly.
 */
package com.solvavex.collection.data.backup

import com.solvavex.collection.data.local.SettingsRepository
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

/**
 * Gestion du partage de collection entre familles : demandes, accords et
 * refus, conservés dans des fichiers texte (un code par ligne) sur le
 * serveur FTP.
 *
 *   sharingFileName(<code>, "requests")  codes ayant demandé le partage de <code>
 *   sharingFileName(<code>, "granted")   codes avec lesquels le partage est accordé
 *   sharingFileName(<code>, "declined")  demandes refusées par <code>
 */
class SharingManager(private val settings: SettingsRepository) {

    /**
     * The SupervisorJob lets the scope keep launching new work after one launched job fails.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    private val _state = MutableStateFlow(SharingState())
    val state: StateFlow<SharingState> = _state.asStateFlow()

    /**
     * Returns null when the collection id, host or user is blank after trimming, and every caller
     * then does nothing. The password is not checked here; each call reads it fresh.
     */
    private fun creds(): Triple<String, String, String>? {
        val id = settings.collectionId.value.trim()
        val host = settings.ftpUrl.value.trim()
        val user = settings.ftpUser.value.trim()
        if (id.isBlank() || host.isBlank() || user.isBlank()) return null
        return Triple(id, host, user)
    }

    /** Rafraîchit l'état toutes les 30 s, 60 fois au plus. */
    fun start() {
        scope.launch {
            // Sixty rounds with a 30 000 ms delay after each: the last refresh starts 1 770 s
            // after start() and the coroutine ends at 1 800 s.
            repeat(60) {
                // If the credentials become blank, return@launch ends the whole polling loop, not
                // just this round.
                val (id, host, user) = creds() ?: return@launch
                val requests = FtpSync.parseLines(
                    FtpSync.downloadText(host, user, settings.ftpPass.value, FtpSync.sharingFileName(id, "requests")))
                val granted = FtpSync.parseLines(
                    FtpSync.downloadText(host, user, settings.ftpPass.value, FtpSync.sharingFileName(id, "granted")))
                val declined = FtpSync.parseLines(
                    FtpSync.downloadText(host, user, settings.ftpPass.value, FtpSync.sharingFileName(id, "declined")))
                // Sent requests come from local settings because the server keeps them only in
                // other families' request files.
                val sent = settings.sentShareRequests.first()
                _state.update { it.copy(
                    requests = requests, granted = granted, sent = sent, declined = declined
                ) }
                delay(30_000)
            }
        }
    }

    /** Rafraîchit l'état une fois. */
    fun refresh() {
        // Performs the same reads as a single round of start(), with no delay afterwards.
        scope.launch {
            val (id, host, user) = creds() ?: return@launch
            val requests = FtpSync.parseLines(
                FtpSync.downloadText(host, user, settings.ftpPass.value, FtpSync.sharingFileName(id, "requests")))
            val granted = FtpSync.parseLines(
                FtpSync.downloadText(host, user, settings.ftpPass.value, FtpSync.sharingFileName(id, "granted")))
            val declined = FtpSync.parseLines(
                FtpSync.downloadText(host, user, settings.ftpPass.value, FtpSync.sharingFileName(id, "declined")))
            val sent = settings.sentShareRequests.first()
            _state.update { it.copy(requests = requests, granted = granted, sent = sent, declined = declined) }
        }
    }

    /** Demande à la famille [targetId] l'accès à sa collection. */
    fun requestShare(targetId: String) {
        // Credentials are read on the calling thread, so without them no coroutine is launched.
        val (id, host, user) = creds() ?: return
        scope.launch {
            val path = FtpSync.sharingFileName(targetId, "requests")
            val current = FtpSync.parseLines(FtpSync.downloadText(host, user, settings.ftpPass.value, path))
            // Appends our id only when it is absent. For example, with current [A, B] and our id
            // C, the upload is "A\nB\nC".
            if (id !in current) {
                FtpSync.uploadText(host, user, settings.ftpPass.value, path, (current + id).joinToString("\n"))
            }
            // distinct() keeps the local list free of duplicates when a request is repeated.
            val sent = (settings.sentShareRequests.first() + targetId).distinct()
            settings.setSentShareRequests(sent)
            _state.update { it.copy(sent = sent) }
        }
    }

    /** Annule une demande de partage envoyée à [targetId]. */
    fun cancelRequest(targetId: String) {
        val (id, host, user) = creds() ?: return
        scope.launch {
            val path = FtpSync.sharingFileName(targetId, "requests")
            val current = FtpSync.parseLines(FtpSync.downloadText(host, user, settings.ftpPass.value, path))
            // The upload is skipped when our id is absent, but the local sent list is still
            // cleaned below.
            if (id in current) {
                FtpSync.uploadText(host, user, settings.ftpPass.value, path, (current - id).joinToString("\n"))
            }
            val sent = settings.sentShareRequests.first() - targetId
            settings.setSentShareRequests(sent)
            _state.update { it.copy(sent = sent) }
        }
    }

    /** Accepte la demande de [requesterId] et note l'accord des deux côtés. */
    fun acceptRequest(requesterId: String) {
        val (id, host, user) = creds() ?: return
        scope.launch {
            // Retire la demande.
            val reqPath = FtpSync.sharingFileName(id, "requests")
            val reqCurrent = FtpSync.parseLines(FtpSync.downloadText(host, user, settings.ftpPass.value, reqPath))
            // The upload happens even when requesterId was not in the file.
            FtpSync.uploadText(host, user, settings.ftpPass.value, reqPath,
                (reqCurrent - requesterId).joinToString("\n"))
            // Note l'accord de notre côté.
            val grantPath = FtpSync.sharingFileName(id, "granted")
            val granted = FtpSync.parseLines(FtpSync.downloadText(host, user, settings.ftpPass.value, grantPath))
            // distinct() keeps the code from being listed twice when the same request is accepted
            // again.
            FtpSync.uploadText(host, user, settings.ftpPass.value, grantPath,
                (granted + requesterId).distinct().joinToString("\n"))
            // Note l'accord du côté du demandeur.
            val rGrantPath = FtpSync.sharingFileName(requesterId, "granted")
            // Writing into the requester's own granted file lets their refresh show the share
            // without any action on their side.
            val rGranted = FtpSync.parseLines(FtpSync.downloadText(host, user, settings.ftpPass.value, rGrantPath))
            FtpSync.uploadText(host, user, settings.ftpPass.value, rGrantPath,
                (rGranted + id).distinct().joinToString("\n"))
            // The state is patched from the lists read above, not downloaded again.
            _state.update { it.copy(
                requests = reqCurrent - requesterId,
                granted = granted + requesterId,
                message = "Partage accepté avec $requesterId"
            ) }
        }
    }

    /** Refuse la demande de [requesterId]. */
    fun refuseRequest(requesterId: String) {
        val (id, host, user) = creds() ?: return
        scope.launch {
            val reqPath = FtpSync.sharingFileName(id, "requests")
            // Same removal from our requests file as in acceptRequest.
            val reqCurrent = FtpSync.parseLines(FtpSync.downloadText(host, user, settings.ftpPass.value, reqPath))
            FtpSync.uploadText(host, user, settings.ftpPass.value, reqPath,
                (reqCurrent - requesterId).joinToString("\n"))
            // Note le refus dans notre fichier de refus.
            val declinedPath = FtpSync.sharingFileName(id, "declined")
            // Only our declined file changes. The requester's files and their local sent list keep
            // the request.
            val declined = FtpSync.parseLines(FtpSync.downloadText(host, user, settings.ftpPass.value, declinedPath))
            FtpSync.uploadText(host, user, settings.ftpPass.value, declinedPath,
                (declined + requesterId).distinct().joinToString("\n"))
            _state.update { it.copy(
                requests = reqCurrent - requesterId,
                declined = declined + requesterId,
                message = "Demande de $requesterId refusée"
            ) }
        }
    }

    /** Révoque le partage accordé à [familyId]. */
    fun unshare(familyId: String) {
        val (id, host, user) = creds() ?: return
        scope.launch {
            // Retire l'accord de notre côté.
            val grantPath = FtpSync.sharingFileName(id, "granted")
            // Revocation mirrors acceptRequest: each side's granted file loses the other's code.
            val granted = FtpSync.parseLines(FtpSync.downloadText(host, user, settings.ftpPass.value, grantPath))
            FtpSync.uploadText(host, user, settings.ftpPass.value, grantPath,
                (granted - familyId).joinToString("\n"))
            // Retire l'accord du côté de la famille.
            val rGrantPath = FtpSync.sharingFileName(familyId, "granted")
            val rGranted = FtpSync.parseLines(FtpSync.downloadText(host, user, settings.ftpPass.value, rGrantPath))
            FtpSync.uploadText(host, user, settings.ftpPass.value, rGrantPath,
                (rGranted - id).joinToString("\n"))
            // Only granted changes here. requests, declined and message keep their previous
            // values.
            _state.update { it.copy(
                granted = granted - familyId
            ) }
        }
    }

    /**
     * Clears the message that acceptRequest or refuseRequest set, so it is not shown again; this
     * does not touch the server.
     */
    fun clearMessage() {
        _state.update { it.copy(message = null) }
    }
}
