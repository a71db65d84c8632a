package com.solvavex.collection.ui.screens.scan

import android.content.Context
import android.net.Uri

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Lance l'identification d'une photo de pochette choisie dans la galerie : lit le
 * Uri et l'encode en JPEG sur [Dispatchers.Default], puis délègue à
 * [ScanViewModel.identifyCover] si la lecture a réussi.
 */
internal fun ScanScreenGalleryLauncher(
    context: Context,
    uri: Uri,
    viewModel: ScanViewModel,
): suspend () -> Unit = {
    val bytes = withContext(Dispatchers.Default) {
        // Encoding runs on Dispatchers.Default; a null result skips identification without setting
        // any error.
        jpegBytes(context, uri)
    }
    if (bytes != null) viewModel.identifyCover(bytes)
}
