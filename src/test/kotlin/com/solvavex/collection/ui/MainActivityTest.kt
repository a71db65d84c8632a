/*
 * Starts the whole app. launch builds a fresh VinylApplication, turns automatic price refresh off,
 * runs the test's own setup on it and then starts MainActivity; close ends that scenario after
 * each test. The tests cover tab navigation, the update bubble and price banner fed by a
 * MockWebServer, the hand-entry form with a picked cover, and joining a shared collection through
 * EmbeddedFtp. Robolectric shadows answer activity results and record started intents. Waits poll
 * the UI or the repository because work lands asynchronously.
 */
package com.solvavex.collection.ui

import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.net.Uri
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import androidx.test.core.app.ActivityScenario
import com.solvavex.collection.EmbeddedFtp
import com.solvavex.collection.MainActivity
import com.solvavex.collection.UpdateDownloadActivity
import com.solvavex.collection.VinylApplication
import com.solvavex.collection.data.local.User
import com.solvavex.collection.data.local.Vinyl
import com.solvavex.collection.data.local.VinylDatabase
import com.solvavex.collection.freshApp
import com.solvavex.collection.waitFor
import java.io.File
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import org.junit.Assert.assertEquals
import org.junit.After
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

/** The app as it starts: VinylApplication, then MainActivity and its shell, on a phone-sized screen. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h891dp")
class MainActivityTest {
    /**
     * There is no activity of its own: launch starts MainActivity through ActivityScenario, and
     * the rule finds that activity's compose content.
     */
    @get:Rule
    val rule = createEmptyComposeRule()

    @get:Rule
    val tmp = TemporaryFolder()

    private lateinit var app: VinylApplication
    /**
     * Set by launch, which every test must call, since close reads it.
     */
    private lateinit var scenario: ActivityScenario<MainActivity>

    /**
     * prepare runs as a suspend extension on the new app before the activity starts, so the data
     * and settings the first screen sees come from it.
     */
    private fun launch(prepare: suspend VinylApplication.() -> Unit = {}): ActivityScenario<MainActivity> {
        app = freshApp()
        runBlocking {
            // Turned off so that the start does not refresh prices by itself during a test.
            app.settingsRepository.setAutoRefreshPrices(false)
            app.prepare()
        }
        scenario = ActivityScenario.launch(MainActivity::class.java)
        return scenario
    }

    @After
    fun close() = scenario.close()

    private fun shows(text: String) = rule.waitFor { rule.onAllNodes(hasText(text)).fetchSemanticsNodes().isNotEmpty() }

    private fun stored() = runBlocking { app.collectionRepository.observeAll().first() }

    @Test
    fun startsOnTheCollectionAndEachTabOpensFromTheBar() {
        launch { collectionRepository.add(Vinyl(artist = "Air", title = "Moon Safari", year = 1998)) }
        shows("Air · 1998")
        // Each tab label is paired with a text its screen shows. The last pair returns to the
        // collection and finds the seeded row again.
        listOf(
            "Chercher" to "Artiste, album ou code-barres…",
            "Scan" to "Code-barres",
            "Stat" to "Valeur",
            "Partagé" to "Partages",
            "Param" to "Paramètres",
            "Coll." to "Air · 1998",
        ).forEach { (tab, text) ->
            rule.onNodeWithText(tab).performClick()
            shows(text)
        }
    }

    @Test
    fun updateBubbleAndAlertBanner() {
        // The only reply queued is the update manifest, whose apkUrl points at the same server.
        MockWebServer().use { web ->
            web.enqueue(MockResponse().setBody("""{"version": "2.0.0", "apkUrl": "${web.url("/app.apk")}"}"""))
            val scenario = launch {
                val url = web.url("/update.json").toString()
                settingsRepository.setOtaUrl(url)
                // Settings writes land asynchronously, so this waits for the stored URL before the
                // restart reads it.
                settingsRepository.otaUrl.first { it == url }
                // A market price of 25 under the alert price of 30 makes this wanted record count
                // for the budget banner.
                collectionRepository.add(
                    Vinyl(artist = "Daft Punk", title = "Discovery", status = "SOUHAITE", alertPrice = 30.0, marketPrice = 25.0),
                )
                // A fresh start reads the update server.
                onCreate()
            }
            shows("⬆️ Nouvelle version 2.0.0 disponible — toucher pour mettre à jour")
            rule.onNodeWithText("⬆️ Nouvelle version 2.0.0 disponible — toucher pour mettre à jour").performClick()
            scenario.onActivity {
                // The bubble's click starts UpdateDownloadActivity, and the shadow records the
                // intent it started.
                assertEquals(UpdateDownloadActivity::class.java.name, shadowOf(it).nextStartedActivity.component!!.className)
            }
            // The banner leads to the stats' alerts tab.
            rule.onNodeWithText("💶 1 souhaité(s) sous le budget — voir").performClick()
            shows("🔔 Prix cible atteint")
        }
    }

    @Test
    fun aRecordTypedByHandIsSavedWithItsOwnerAndCover() {
        // Two users, one flagged isMe, for the form's owner menu.
        val scenario = launch { settingsRepository.setUsers(listOf(User("Léa", isMe = true), User("Tom"))) }
        // An 8×8 JPEG on disk, handed back later as the picked cover.
        val picture = File(tmp.root, "cover.jpg").apply {
            outputStream().use { Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, it) }
        }

        // Runs the whole hand-entry flow. It is used twice, first without and then with FTP
        // settings.
        fun addByHand(artist: String, title: String, year: String) {
            rule.onNodeWithContentDescription("Ajouter un disque").performClick()
            rule.onNode(hasText("Artiste") and hasSetTextAction()).performTextInput(artist)
            rule.onNode(hasText("Titre") and hasSetTextAction()).performTextInput(title)
            rule.onNode(hasText("Année") and hasSetTextAction()).performTextInput(year)
            // The owner starts on the user marked "Perso"; another one is picked from the menu.
            rule.onNode(hasText("Léa") and hasClickAction()).performClick()
            rule.onNodeWithText("Tom").performClick()
            // performScrollTo, because the button may sit below the visible part of the form on
            // this screen size.
            rule.onNodeWithText("Choisir une pochette").performScrollTo().performClick()
            scenario.onActivity {
                // The picker's request is answered with RESULT_OK and the file's URI, as the
                // system picker would answer it.
                val request = shadowOf(it).nextStartedActivityForResult
                shadowOf(it).receiveResult(request.intent, Activity.RESULT_OK, Intent().setData(Uri.fromFile(picture)))
            }
            // Waits for the form to take the picked cover before saving.
            shows("Changer la pochette")
            rule.onNodeWithText("Enregistrer").performScrollTo().performClick()
        }

        // Without FTP the cover stays in local storage.
        addByHand("Air", "Moon Safari", "1998")
        // The cover is stored after the save, so this waits on the stored coverUrl.
        rule.waitFor { stored().any { it.coverUrl != null } }
        // Back on the collection.
        rule.waitFor { rule.onAllNodes(hasContentDescription("Ajouter un disque")).fetchSemanticsNodes().isNotEmpty() }
        val local = stored().single()
        assertEquals("Tom", local.owner)
        assertTrue(local.coverUrl!!.startsWith("file://"))
        // The URI must point at a file that exists on disk.
        assertTrue(File(Uri.parse(local.coverUrl).path!!).exists())

        // With FTP set, it goes to the server under the record's id.
        EmbeddedFtp(tmp.newFolder()).use { ftp ->
            runBlocking {
                with(app.settingsRepository) {
                    setFtpUrl("localhost"); setFtpUser("famille"); setFtpPass("secret"); setCollectionId("famille")
                    // Waits until both settings read back, since writes land asynchronously.
                    collectionId.first { it == "famille" }
                    ftpPass.first { it == "secret" }
                }
            }
            addByHand("Daft Punk", "Discovery", "2001")
            rule.waitFor { stored().any { it.title == "Discovery" && it.coverUrl != null } }
            val sent = stored().single { it.title == "Discovery" }
            // The stored URL holds the collection id and the record's own id, which only exists
            // after insert. The file on the server has the same name.
            assertEquals("FTP/solvavex_collection/covers_solvavex_famille_${sent.id}.jpg", sent.coverUrl)
            assertTrue(ftp.file("covers_solvavex_famille_${sent.id}.jpg").length() > 0)
        }
    }

    // Robolectric's default width: on a wider screen, a dialog opened over a text field can stop
    // being laid out (Robolectric issue 8460).
    @Test
    @Config(qualifiers = "w320dp-h891dp")
    fun joiningACollectionShowsItsRecordsAndTheNextChangeKeepsThem(): Unit = EmbeddedFtp(tmp.newFolder()).use { ftp ->
        launch {
            // What another phone of the family uploaded under the id "martin"; this one starts empty.
            listOf("Équinoxe", "Fantaisie militaire").forEach { database.vinylDao().insert(Vinyl(artist = "Famille", title = it)) }
            // Exports the two rows under the id the test later types, into the FTP root under the
            // name the join finds.
            backupRepository.exportEncrypted("martin", ftp.file("solvavex_martin.db"))
            // Closing the cached instance before deleting the file leaves this app with no
            // records.
            VinylDatabase.closeAndReset()
            deleteDatabase("vinyls.db")
            // FTP access is set but no collection id, so the id is entered only through the
            // settings screen.
            with(settingsRepository) { setFtpUrl("localhost"); setFtpUser("famille"); setFtpPass("secret"); ftpPass.first { it == "secret" } }
        }
        rule.onNodeWithText("Param").performClick()
        rule.onNodeWithText("Id de collection").performScrollTo().performTextReplacement("martin")
        rule.onNodeWithText("Enregistrer l'id").performScrollTo().performClick()
        // The app finds the uploaded file under the entered id before it offers to join.
        shows("Collection trouvée")
        rule.onNodeWithText("Rejoindre").performClick()
        // Restored without a restart: the tab in view counts the family's records, the collection lists them.
        shows("2 disques dans la collection")
        rule.onNodeWithText("Coll.").performClick()
        shows("Équinoxe")
        shows("Fantaisie militaire")
        runBlocking { app.collectionRepository.add(Vinyl(artist = "Air", title = "Moon Safari")) }
        // The new record must reach the server copy: two restored plus one added is 3. runCatching
        // counts any read failure as not yet, so polling continues.
        rule.waitFor { runCatching { ftp.titles("martin").size }.getOrNull() == 3 }
    }
}
