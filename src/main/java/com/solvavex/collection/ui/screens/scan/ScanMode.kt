/*
 * Defines two scan modes, each carrying a French label string.
 */
package com.solvavex.collection.ui.screens.scan

enum class ScanMode(val label: String) {
    BARCODE("Code-barres"),
    COVER("Pochette"),
}
