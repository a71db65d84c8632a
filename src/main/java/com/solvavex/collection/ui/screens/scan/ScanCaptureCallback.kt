/*
 * Handles CameraX capture results. A successful frame is turned into a bitmap and JPEG bytes on
 * the Default dispatcher, then passed to the view model for cover identification. A failed capture
 * sets an error message instead.
 */
package com.solvavex.collection.ui.screens.scan

import androidx.camera.core.ImageCapture
import androidx.camera.core.ImageCaptureException
import androidx.camera.core.ImageProxy
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

internal class ScanCaptureCallback(
    private val scope: CoroutineScope,
    private val viewModel: ScanViewModel,
) : ImageCapture.OnImageCapturedCallback() {
    override fun onCaptureSuccess(image: ImageProxy) {
        scope.launch {
            val jpeg =
                withContext(Dispatchers.Default) {
                    val bitmap = image.toBitmap()
                    // The frame is closed as soon as the bitmap exists, so it is released before
                    // compression runs.
                    image.close()
                    bitmap.toJpegBytes()
                }
            viewModel.identifyCover(jpeg)
        }
    }

    override fun onError(exception: ImageCaptureException) {
        viewModel.setError(exception.message ?: "Échec de la prise de photo")
    }
}
