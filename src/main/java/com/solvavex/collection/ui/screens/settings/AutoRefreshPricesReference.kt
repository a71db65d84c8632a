/*
 * Wraps SettingsViewModel.saveAutoRefreshPrices as a one-argument Boolean function bound to a
 * given receiver, for use as a callback.
 */
package com.solvavex.collection.ui.screens.settings

import kotlin.jvm.functions.Function1
import kotlin.jvm.internal.FunctionReferenceImpl

// Bound reference to SettingsViewModel.saveAutoRefreshPrices.
internal class AutoRefreshPricesReference(
    receiver: Any?,
) : FunctionReferenceImpl(1, receiver, SettingsViewModel::class.java, "saveAutoRefreshPrices", "saveAutoRefreshPrices(Z)V", 0), Function1<Boolean, Any?> {
    /**
     * The receiver is cast on each call, so it must be a SettingsViewModel or this throws.
     */
    override fun invoke(enabled: Boolean) {
        (this.receiver as SettingsViewModel).saveAutoRefreshPrices(enabled)
    }
}
