package com.solvavex.collection

import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge
import androidx.lifecycle.lifecycleScope
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch

class MainActivity : ComponentActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Called before setContent so the Compose content draws behind the system bars.
        enableEdgeToEdge()
        setContent { MainActivityContent() }
        // Once downloadOnStart has replaced the database, the screens and their view models are
        // built again over the restored file.
        val restores = (application as VinylApplication).restores
        val shown = restores.value
        lifecycleScope.launch { restores.first { it != shown }; viewModelStore.clear(); recreate() }
    }
}
