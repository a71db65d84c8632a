/*
 * Shows an update prompt and, when the user taps a button, downloads the APK and hands it to the
 * installer. One Compose flag, downloading, drives both the screen and a LaunchedEffect. The
 * buttons set it to true. The effect runs the download and sets it back to false, then either
 * stores an error message or starts installation. The source is read from the settings repository
 * on each attempt, so changed settings apply on the next retry.
 */
package com.solvavex.collection

import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.solvavex.collection.data.backup.OtaUpdateManager
import com.solvavex.collection.data.backup.UpdateManager
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

class UpdateDownloadActivity : ComponentActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContent {
            var downloading by remember { mutableStateOf(false) }
            var errorMessage by remember { mutableStateOf<String?>(null) }

            // Keyed on downloading, so each switch to true starts a new attempt. Setting it back
            // to false at the end relaunches the effect, and that run returns at once.
            LaunchedEffect(downloading) {
                if (!downloading) return@LaunchedEffect
                // Clears the last failure so that, after a successful attempt, the screen shows
                // the download button again instead of the old error.
                errorMessage = null
                val settings = (application as VinylApplication).settingsRepository
                // An enabled OTA URL takes precedence, as in the update check; otherwise the FTP server
                val result = if (settings.otaEnabled.value && settings.otaUrl.value.isNotBlank()) {
                    // Both downloads run on Dispatchers.IO so the network work stays off the main
                    // thread. The OTA URL names update.json, whose apkUrl names the APK.
                    withContext(Dispatchers.IO) {
                        // If checkForUpdate returns null, the APK download is skipped and result
                        // stays null, so this case ends in the same failure message as a failed
                        // download.
                        OtaUpdateManager.checkForUpdate(settings.otaUrl.value)
                            ?.let { OtaUpdateManager.downloadApk(this@UpdateDownloadActivity, it.apkUrl) }
                    }
                } else {
                    withContext(Dispatchers.IO) {
                        UpdateManager.downloadApk(
                            this@UpdateDownloadActivity,
                            settings.ftpUrl.value,
                            settings.ftpUser.value,
                            settings.ftpPass.value
                        )
                    }
                }
                apkPath = result
                downloading = false
                // A null path from either source counts as a failure, and the retry button can
                // then start another attempt.
                if (result == null) {
                    errorMessage = "Le téléchargement a échoué."
                } else {
                    UpdateManager.installApk(this@UpdateDownloadActivity, result)
                }
            }

            UpdateDownloadScreen(downloading = downloading, errorMessage = errorMessage, onRetry = { downloading = true })
        }
    }

    /**
     * Holds the APK path from the latest attempt, or null after a failure. It is set before
     * installApk is called.
     */
    var apkPath: String? = null
}

@Composable
private fun UpdateDownloadScreen(downloading: Boolean, errorMessage: String?, onRetry: () -> Unit) {
    Column(
        modifier = Modifier.fillMaxSize().padding(24.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
        verticalArrangement = Arrangement.Center
    ) {
        Text("Mise à jour disponible", style = MaterialTheme.typography.headlineSmall)
        Text(
            "Une nouvelle version de Solvavex Collection est disponible.",
            modifier = Modifier.padding(vertical = 12.dp),
            style = MaterialTheme.typography.bodyMedium
        )
        // The downloading check comes first, so while an attempt runs the spinner replaces any
        // error message and the buttons.
        if (downloading) {
            CircularProgressIndicator(modifier = Modifier.padding(vertical = 16.dp))
            Text("Téléchargement en cours…", style = MaterialTheme.typography.bodySmall)
        } else if (errorMessage != null) {
            Text(
                errorMessage,
                color = MaterialTheme.colorScheme.error,
                style = MaterialTheme.typography.bodyMedium
            )
            Button(onClick = onRetry, modifier = Modifier.padding(top = 16.dp)) {
                Text("Réessayer")
            }
        } else {
            Button(onClick = onRetry, modifier = Modifier.padding(top = 16.dp)) {
                Text("Télécharger")
            }
        }
    }
}
