/*
 * Runs the sharing flow between two families on one screen by swapping the view model held in
 * Compose state. Family A uses the app's own settings and sharing manager. Family B uses a
 * separate preferences file on the same embedded FTP server. Both use the same collection
 * repository. Each step checks the screen texts and, where it matters, the request and declined
 * files on the server. B requests from C and cancels, then requests from A. A accepts, B views A's
 * records, A's request is refused by B, and finally B withdraws the share.
 */
package com.solvavex.collection.ui.screens.shared

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import androidx.datastore.preferences.core.PreferenceDataStoreFactory
import com.solvavex.collection.EmbeddedFtp
import com.solvavex.collection.data.backup.Crypto
import com.solvavex.collection.data.backup.SharedCollectionStorage
import com.solvavex.collection.data.backup.SharingManager
import com.solvavex.collection.data.local.SettingsRepository
import com.solvavex.collection.data.local.Vinyl
import com.solvavex.collection.freshApp
import java.io.File
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class SharedCollectionsScreenTest {
    @get:Rule val rule = createComposeRule()
    @get:Rule val tmp = TemporaryFolder()

    /**
     * Polls for up to 10 s until the text's presence equals `present`, so the same helper also
     * waits for a text to disappear.
     */
    private fun shown(text: String, present: Boolean = true) = rule.waitUntil(10_000) {
        rule.onAllNodesWithText(text).fetchSemanticsNodes().isNotEmpty() == present
    }

    private fun click(text: String) = rule.onNodeWithText(text).performClick()

    private fun request(id: String) {
        rule.onNodeWithText("Code d'une autre collection").performTextInput(id)
        rule.onNodeWithText("Demander le partage").performScrollTo().performClick()
    }

    @Test
    fun twoFamiliesShareTheirCollectionsFromTheTab() {
        val app = freshApp()
        EmbeddedFtp(tmp.newFolder()).use { ftp ->
            // Family A is the app's; its record reaches the server through the sync.
            val a = app.settingsRepository
            // The writes finish inside `runBlocking`, but the StateFlow values are polled on the
            // next line until they reflect them.
            runBlocking { a.setFtpUrl("localhost"); a.setFtpUser("famille"); a.setFtpPass("secret"); a.setCollectionId("A") }
            rule.waitUntil(5_000) { a.ftpPass.value == "secret" && a.collectionId.value == "A" }
            // Adding a record leads to A's collection being uploaded. The wait ends once the
            // server file exists and decrypts with the id "A".
            runBlocking { app.collectionRepository.add(Vinyl(artist = "Air", title = "Moon Safari")) }
            rule.waitUntil(10_000) { runCatching { Crypto.decrypt("A", ftp.file("solvavex_A.db").readBytes()) }.isSuccess }
            // Family B has its own settings on the same server.
            val b = SettingsRepository(
                PreferenceDataStoreFactory.create { File(tmp.root, "b.preferences_pb") },
                defaultFtpUrl = "localhost", defaultFtpUser = "famille", defaultFtpPass = "secret",
                defaultCollectionId = "B", scope = CoroutineScope(Dispatchers.IO),
            )
            // A gets the app's sharing manager, and B gets a new manager over its own settings.
            val familyA = SharedCollectionsViewModel.Companion.Factory(app.sharingManager, a, app.collectionRepository)
                .create(SharedCollectionsViewModel::class.java)
            val familyB = SharedCollectionsViewModel.Companion.Factory(SharingManager(b), b, app.collectionRepository)
                .create(SharedCollectionsViewModel::class.java)
            // Reassigning `family` recomposes the same screen with the other view model. Each
            // switch is followed by "Rafraîchir" or an action before checks that need server data.
            var family by mutableStateOf(familyB)
            rule.setContent { SharedCollectionsScreen(family) }

            // B asks C, cancels, then asks A.
            shown("Ma collection : B")
            request("C")
            shown("Demande envoyée")
            click("Annuler")
            shown("Aucun partage")
            // After the cancel, C's request file exists and is empty.
            assertEquals("", ftp.file("solvavex_C_requests.txt").readText())
            request("A")
            shown("Demande envoyée")

            // A sees B's request after a refresh and accepts it.
            family = familyA
            click("Rafraîchir")
            // A's one record is counted on its own card.
            shown("Disques : 1")
            shown("Demande de B")
            click("Accepter")
            shown("Partage accepté avec B")
            click("OK")
            // "OK" closes the confirmation, and the helper waits for it to go.
            shown("Partage accepté avec B", present = false)
            shown("Partage accordé")

            // B now sees A's collection and its records.
            family = familyB
            click("Rafraîchir")
            shown("Partage accordé")
            click("Voir")
            shown("Air – Moon Safari")
            click("Fermer")
            // Viewing and closing A's collection leaves no local copy of it in
            // SharedCollectionStorage.
            assertFalse(SharedCollectionStorage.file(app, "A").exists())

            // A asks B too; B refuses.
            family = familyA
            request("B")
            // Waits until B's request file holds exactly "A" before switching, so B's refresh
            // finds the request.
            rule.waitUntil(10_000) { ftp.file("solvavex_B_requests.txt").run { exists() && readText() == "A" } }
            family = familyB
            click("Rafraîchir")
            shown("Demande de A")
            click("Refuser")
            shown("Demande de A refusée")
            shown("Demande de A", present = false)
            // Refusing writes A's id to B's declined file.
            assertEquals("A", ftp.file("solvavex_B_declined.txt").readText())

            // B revokes the share; A sees it gone after a refresh.
            click("Retirer")
            // The share disappears at once on B's side. A sees it gone only after a refresh.
            shown("Partage accordé", present = false)
            family = familyA
            click("Rafraîchir")
            shown("Partage accordé", present = false)
            shown("Demande envoyée")
        }
    }
}
