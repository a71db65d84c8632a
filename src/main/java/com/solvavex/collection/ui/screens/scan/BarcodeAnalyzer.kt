package com.solvavex.collection.ui.screens.scan

import androidx.camera.core.ImageAnalysis
import androidx.camera.core.ImageProxy
import com.google.zxing.BinaryBitmap
import com.google.zxing.PlanarYUVLuminanceSource
import com.google.zxing.common.HybridBinarizer
import com.google.zxing.oned.MultiFormatUPCEANReader

/**
 * CameraX analyser: decodes EAN-13, EAN-8, UPC-A and UPC-E codes (zxing) from the luminance (Y)
 * plane of each frame and hands every decoded text to [onBarcode]. Frames without a code are dropped.
 */
internal class BarcodeAnalyzer(private val onBarcode: (String) -> Unit) : ImageAnalysis.Analyzer {
    private val reader = MultiFormatUPCEANReader(null)

    override fun analyze(image: ImageProxy) {
        image.use {
            val plane = it.planes[0]
            val luma = ByteArray(plane.buffer.remaining()).also { bytes -> plane.buffer.get(bytes) }
            val source = PlanarYUVLuminanceSource(luma, plane.rowStride, it.height, 0, 0, it.width, it.height, false)
            runCatching { reader.decode(BinaryBitmap(HybridBinarizer(source))) }.getOrNull()?.let { result -> onBarcode(result.text) }
        }
    }
}
