/*
 * Callback that resets the scan view model each time it is invoked.
 */
package com.solvavex.collection.ui.screens.scan

internal class ResetScanHandler(
    private val viewModel: ScanViewModel,
) : () -> Unit {
    override fun invoke() {
        viewModel.reset()
    }
}
