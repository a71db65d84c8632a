package com.solvavex.collection.ui.screens.stats

import java.util.Locale

fun formatPrice(value: Double, currency: String?): String {
    val sym = when (currency?.uppercase()) {
        "EUR", "€" -> "€"
        "USD", "$" -> "$"
        "GBP", "£" -> "£"
        else       -> currency?.uppercase() ?: "€"
    }
    // The French locale gives a comma decimal: 12.5 with "usd" gives "12,50 $".
    return "%.2f %s".format(Locale.FRANCE, value, sym)
}
