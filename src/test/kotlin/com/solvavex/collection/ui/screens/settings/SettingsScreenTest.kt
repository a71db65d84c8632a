/*
 * Drives the settings screen in Robolectric through its visible labels and checks each outcome on
 * the app's settings repository, an embedded FTP server or the collection repository. The first
 * test fills every card, then puts a new view model into Compose state so that the screen is
 * rebuilt over the same settings and must show what was saved. The second test answers the
 * document picker with a content Uri backed by a temp file, then exports, empties and imports
 * twice. Finally it imports under another id.
 */
package com.solvavex.collection.ui.screens.settings

import android.app.Activity
import android.content.Intent
import android.net.Uri
import androidx.activity.ComponentActivity
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.test.assertIsOff
import androidx.compose.ui.test.assertIsOn
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextReplacement
import com.solvavex.collection.EmbeddedFtp
import com.solvavex.collection.data.local.DefaultView
import com.solvavex.collection.data.local.User
import com.solvavex.collection.data.local.Vinyl
import com.solvavex.collection.freshApp
import com.solvavex.collection.waitFor
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** The settings tab as the app opens it, its view model built by its Factory over the app's settings. */
@RunWith(RobolectricTestRunner::class)
class SettingsScreenTest {
    /**
     * An Android compose rule rather than a plain one, because the import/export test needs
     * `rule.activity` to catch and answer the picker request.
     */
    @get:Rule val rule = createAndroidComposeRule<ComponentActivity>()
    @get:Rule val tmp = TemporaryFolder()
    /**
     * Both view models built in a test read and write this one settings repository, which is what
     * lets the restart check in the first test work.
     */
    private val app = freshApp()
    private val settings = app.settingsRepository

    /**
     * Each call builds a new instance through the Factory. Saved state is shared only through
     * `settings`.
     */
    private fun newViewModel() = SettingsViewModel.Factory(settings).create(SettingsViewModel::class.java)


    /**
     * `index` chooses among nodes with the same text, such as the per-user "✕" buttons. The node
     * is scrolled to first because it may lie outside the visible part of the screen.
     */
    private fun click(text: String, index: Int = 0) =
        rule.onAllNodesWithText(text)[index].performScrollTo().performClick()

    /** A button of a dialog or a menu, outside the screen's scroll. */
    private fun tap(text: String) = rule.onNodeWithText(text).performClick()

    /**
     * Replaces the whole field text, so typing "voisinage" after "voisins" leaves exactly
     * "voisinage".
     */
    private fun type(label: String, value: String) =
        rule.onNodeWithText(label).performScrollTo().performTextReplacement(value)

    @Test
    fun eachCardSavesWhatItShowsAndTheIdIsCheckedOnTheServer(): Unit = EmbeddedFtp(tmp.root).use { ftp ->
        var vm by mutableStateOf(newViewModel())
        // `key(vm)` gives the screen a new identity when `vm` is reassigned. Values remembered for
        // the old view model are then dropped instead of carried over.
        rule.setContent { key(vm) { SettingsScreen(vm) } }
        type("Serveur FTP", "localhost"); type("Utilisateur FTP", "famille"); type("Mot de passe FTP", "secret")
        click("Enregistrer FTP")
        // Polls until the password reaches the repository, which shows the FTP save has gone
        // through.
        rule.waitFor { settings.ftpPass.value == "secret" }

        type("Id de collection", "maison")
        click("Enregistrer l'id")
        // The id has no file on the server, so saving it opens the "Nouvelle collection" dialog.
        // The id is stored only after "Créer".
        rule.waitFor { rule.onAllNodesWithText("Nouvelle collection").fetchSemanticsNodes().isNotEmpty() }
        tap("Créer")
        rule.waitFor { settings.collectionId.value == "maison" }
        // A file named for "voisins" gives the server an existing collection under that id, so the
        // next check should answer "Collection trouvée".
        ftp.file("solvavex_voisins.db").writeText("x")
        type("Id de collection", "voisins")
        // The user types on while the server is still being asked: the answer stays with "voisins".
        val asked = CountDownLatch(1)
        val typed = CountDownLatch(1)
        // Each LIST command on the server signals `asked` and then blocks for up to 10 s until the
        // test has typed. This keeps the id check in flight while the field changes.
        ftp.beforeCommand = { if (it == "LIST") { asked.countDown(); typed.await(10, TimeUnit.SECONDS) } }
        click("Enregistrer l'id")
        // Waits until the server has received the listing, so the typing below happens during the
        // check.
        asked.await(10, TimeUnit.SECONDS)
        type("Id de collection", "voisinage")
        // Releases the blocked server thread so that the check can finish.
        typed.countDown()
        rule.waitFor { rule.onAllNodesWithText("Collection trouvée").fetchSemanticsNodes().isNotEmpty() }
        // The dialog names "voisins", the id that was submitted, not "voisinage", which the field
        // holds now.
        rule.onNodeWithText("« voisins »", substring = true).assertExists()
        // Cancelling keeps the stored id at "maison", as asserted further down.
        tap("Annuler")

        for (name in listOf("Léa", "Tom")) { type("Nom", name); click("Ajouter") }
        rule.waitFor { settings.users.value.size == 2 }
        // The first toggleable node is taken to be Léa's "me" switch, since she is the first user.
        rule.onAllNodes(isToggleable())[0].performScrollTo().performClick()
        rule.waitFor { settings.users.value.first().isMe }
        // Index 1 is the second "✕", which is Tom's. Only Léa remains, still marked as me.
        click("✕", 1)
        rule.waitFor { settings.users.value == listOf(User("Léa", isMe = true)) }
        click("Global")
        tap("Ma collection")
        // The last toggleable node is the automatic price refresh. Clicking it turns it off, and
        // `autoRefreshPrices` is checked false below.
        rule.onAllNodes(isToggleable()).onLast().performScrollTo().performClick()
        type("Token Discogs", "jeton")
        click("Sauvegarder")
        rule.waitFor { settings.discogsToken.value == "jeton" && !settings.autoRefreshPrices.value }
        assertEquals(DefaultView.MA_COLLECTION, settings.defaultView.value)
        assertEquals("maison", settings.collectionId.value)

        // A new view model over the same settings, as after a restart of the activity.
        vm = newViewModel()
        // The new view model has loaded once the FTP host shows again.
        rule.waitFor { rule.onAllNodesWithText("localhost").fetchSemanticsNodes().isNotEmpty() }
        rule.onNodeWithText("maison").assertExists()
        rule.onNodeWithText("Ma collection").assertExists()
        // The first switch (me) is still on and the last one (auto refresh) is still off.
        rule.onAllNodes(isToggleable())[0].assertIsOn()
        rule.onAllNodes(isToggleable()).onLast().assertIsOff()
    }

    @Test
    fun anExportImportsBackIntoAnEmptiedCollectionAndAWrongIdFails() = runBlocking {
        // One owned record and one wished record. Both count in the export ("2 éléments").
        val repo = app.collectionRepository
        repo.add(Vinyl(artist = "Air", title = "Moon Safari", owner = "Léa"))
        repo.add(Vinyl(artist = "Daft Punk", title = "Discovery", status = "SOUHAITE"))
        val vm = newViewModel()
        rule.setContent { SettingsScreen(vm) }
        // The document the picker returns, a temp file behind a content Uri.
        val file = tmp.newFile("sauvegarde.db")
        val document = Uri.parse("content://documents/sauvegarde.db")
        // Robolectric's shadow ContentResolver sends writes to and reads from this Uri to the temp
        // file. The export and the imports therefore share one file.
        shadowOf(app.contentResolver).registerOutputStreamSupplier(document) { file.outputStream() }
        shadowOf(app.contentResolver).registerInputStreamSupplier(document) { file.inputStream() }
        // Clicks the button, takes the activity-for-result request the click started, and answers
        // it with RESULT_OK and the document Uri as data.
        fun pick(button: String) {
            click(button)
            val request = shadowOf(rule.activity).nextStartedActivityForResult
            shadowOf(rule.activity).receiveResult(request.intent, Activity.RESULT_OK, Intent().setData(document))
        }
        fun await(message: String) = rule.waitFor { rule.onAllNodesWithText(message).fetchSemanticsNodes().isNotEmpty() }

        // The export is made under the id "maison". The last import uses "autre" and must fail.
        type("Id de collection", "maison")
        pick("Exporter la base")
        await("Collection sauvegardée (2 éléments)")
        click("Vider la collection")
        tap("Vider")
        await("0 disques dans la collection")

        pick("Importer une base")
        // Both records come back in their original order. The one user restored is Léa.
        await("Importé : 2 albums (1 users)")
        assertEquals(listOf("Moon Safari", "Discovery"), repo.observeAll().first().map { it.title })
        assertEquals(listOf(User("Léa")), settings.users.value)
        // Records already in the collection are not added twice.
        pick("Importer une base")
        // The same file imported again adds nothing, because every record and user is already
        // present.
        await("Importé : 0 albums (0 users)")

        type("Id de collection", "autre")
        pick("Importer une base")
        rule.waitFor { rule.onAllNodesWithText("Échec import", substring = true).fetchSemanticsNodes().isNotEmpty() }
        // The failed import leaves the two records in place.
        assertEquals(2, repo.observeAll().first().size)
    }
}
