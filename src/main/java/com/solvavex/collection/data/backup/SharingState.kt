package com.solvavex.collection.data.backup

/**
 * État du partage tel que SharingManager le lit sur le serveur FTP : requests (codes qui demandent
 * notre collection), granted (codes avec lesquels le partage est accordé), sent (demandes
 * envoyées, gardées dans les réglages), declined (demandes que nous avons refusées), et le
 * message ponctuel d'une action.
 */
data class SharingState(
    val requests: List<String> = emptyList(),
    val granted: List<String> = emptyList(),
    val sent: List<String> = emptyList(),
    val declined: List<String> = emptyList(),
    val loading: Boolean = false,
    val error: String? = null,
    val message: String? = null,
)
