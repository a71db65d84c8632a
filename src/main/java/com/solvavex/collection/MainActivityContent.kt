package com.solvavex.collection

import androidx.compose.foundation.isSystemInDarkTheme
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.darkColorScheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import com.solvavex.collection.ui.festive.CelebrationOverlay
import com.solvavex.collection.ui.navigation.AppNavigation

/** The app's Material theme around the navigation shell, with the celebration overlay placed once over it. */
@Composable
fun MainActivityContent() {
    MaterialTheme(colorScheme = if (isSystemInDarkTheme()) darkColorScheme() else lightColorScheme()) {
        Box(Modifier.fillMaxSize()) {
            AppNavigation()
            CelebrationOverlay()
        }
    }
}
