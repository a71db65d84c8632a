/*
 * Forwards each detected barcode string unchanged to the view model's onBarcodeDetected.
 */
package com.solvavex.collection.ui.screens.scan

internal class BarcodeDetectedHandler(
    private val viewModel: ScanViewModel,
) : (String) -> Unit {
    override fun invoke(barcode: String) {
        viewModel.onBarcodeDetected(barcode)
    }
}
