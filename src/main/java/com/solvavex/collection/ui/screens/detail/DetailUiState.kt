/*
 * State for one vinyl detail view, which starts out loading with no detail, no error, not added
 * and no existing status.
 */
package com.solvavex.collection.ui.screens.detail

import com.solvavex.collection.data.VinylDetail
import com.solvavex.collection.data.local.VinylStatus

data class DetailUiState(
    val loading: Boolean = true,
    val detail: VinylDetail? = null,
    val error: String? = null,
    val added: Boolean = false,
    val existing: VinylStatus? = null,
)
