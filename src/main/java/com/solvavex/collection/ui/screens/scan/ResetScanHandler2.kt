package com.solvavex.collection.ui.screens.scan

/**
 * Same behavior as ResetScanHandler: calls reset on the view model.
 */
internal class ResetScanHandler2(
    private val viewModel: ScanViewModel,
) : () -> Unit {
    override fun invoke() {
        viewModel.reset()
    }
}
