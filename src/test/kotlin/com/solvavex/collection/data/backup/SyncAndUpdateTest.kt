package com.solvavex.collection.data.backup

import android.content.Intent
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import com.solvavex.collection.EmbeddedFtp
import com.solvavex.collection.UpdateDownloadActivity
import com.solvavex.collection.VinylApplication
import com.solvavex.collection.data.local.Vinyl
import com.solvavex.collection.data.local.VinylDatabase
import com.solvavex.collection.freshApp
import com.solvavex.collection.waitFor
import java.io.File
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class SyncAndUpdateTest {
    @get:Rule val tmp = TemporaryFolder()
    @get:Rule val rule = createAndroidComposeRule<UpdateDownloadActivity>()

    private fun configure(app: VinylApplication, otaUrl: String = "") = runBlocking {
        with(app.settingsRepository) {
            // The id before the server: the start's download, which waits for an id, then finds no
            // FTP set and leaves the uploads below alone.
            setCollectionId("famille-a"); collectionId.first { it == "famille-a" }
            setFtpUrl("localhost"); setFtpUser("famille"); setFtpPass("secret"); setOtaUrl(otaUrl)
            rule.waitFor { ftpPass.value == "secret" && collectionId.value == "famille-a" && this.otaUrl.value == otaUrl }
        }
    }

    @Test
    fun aChangeUploadsTheEncryptedCollectionAndAFreshStartRestoresIt() {
        val app = freshApp()
        EmbeddedFtp(tmp.newFolder()).use { ftp ->
            configure(app)
            // Changes in quick succession all reach the server, and the sync shows until the last
            // upload has ended, here held on the server past the first one's pause.
            val holding = CountDownLatch(1)
            val held = CountDownLatch(1)
            ftp.beforeCommand = { if (it == "STOR" && ftp.uploads == 1) { holding.countDown(); held.await(10, TimeUnit.SECONDS) } }
            runBlocking { listOf("Moon Safari", "Talkie Walkie").forEach { app.collectionRepository.add(Vinyl(artist = "Air", title = it)) } }
            rule.waitFor { holding.count == 0L }
            repeat(2) { rule.waitFor(tick = 1_600) { true } }
            assertTrue(app.syncManager.isSyncing.value)
            held.countDown()
            rule.waitFor { ftp.uploads == 2 && runCatching { ftp.titles("famille-a") }.getOrNull() == listOf("Moon Safari", "Talkie Walkie") }
            rule.waitFor(tick = 1_600) { !app.syncManager.isSyncing.value }
            assertTrue(runCatching { ftp.titles("famille-a", "famille-b") }.isFailure)

            // A fresh start restores the server's copy, also over a change the killed app left in
            // the write-ahead log and never uploaded.
            runBlocking { app.database.vinylDao().insert(Vinyl(artist = "Daft Punk", title = "Discovery")) }
            val wal = File(app.getDatabasePath("vinyls.db").path + "-wal")
            val leftOver = wal.readBytes()
            VinylDatabase.closeAndReset()
            wal.writeBytes(leftOver)
            app.onCreate()
            assertEquals(listOf("Moon Safari", "Talkie Walkie"), runBlocking { VinylDatabase.get(app).vinylDao().getAll().first() }.map { it.title })
        }
    }

    @Test
    fun theStartShowsOnlyANewerVersionFromFtpOrOta() {
        val app = freshApp()
        MockWebServer().use { web ->
            EmbeddedFtp(tmp.newFolder()).use { ftp ->
                configure(app, web.url("/update.json").toString())
                // The FTP version stands when OTA offers nothing newer; the OTA one wins otherwise.
                listOf(
                    Triple("2.0.0", "1.9.16", "2.0.0"),
                    Triple("1.9.16", "1.10.0", "1.10.0"),
                    Triple("1.9.16", "1.9.15", null),
                    Triple("1.9.17", "1.9.16", "1.9.17"),
                ).forEach { (ftpVersion, otaVersion, shown) ->
                    ftp.file("version.txt").writeText("version=$ftpVersion\n")
                    web.enqueue(MockResponse().setBody("""{"version": "$otaVersion", "apkUrl": "http://x/a.apk"}"""))
                    app.onCreate()
                    rule.waitFor { app.availableUpdateVersion.value == shown }
                }
            }
        }
    }

    @Test
    fun theUpdateActivityDownloadsTheApkAndOpensTheInstaller() {
        val app = freshApp()
        MockWebServer().use { web ->
            EmbeddedFtp(tmp.newFolder()).use { ftp ->
                configure(app)
                rule.onNodeWithText("Télécharger").performClick()
                rule.waitFor { rule.onAllNodes(hasText("Le téléchargement a échoué.")).fetchSemanticsNodes().isNotEmpty() }

                fun install(button: String): Intent {
                    rule.onNodeWithText(button).performClick()
                    rule.waitFor { shadowOf(rule.activity).peekNextStartedActivity() != null }
                    val chooser = shadowOf(rule.activity).nextStartedActivity
                    assertEquals(Intent.ACTION_CHOOSER, chooser.action)
                    return chooser.getParcelableExtra(Intent.EXTRA_INTENT)!!
                }
                ftp.file("app-release.apk").writeText("ftp apk")
                val fromFtp = install("Réessayer")
                assertEquals(Intent.ACTION_VIEW, fromFtp.action)
                assertEquals("content://com.solvavex.collection.fileprovider/downloads/updates/app-release.apk", fromFtp.data.toString())

                web.enqueue(MockResponse().setBody("""{"version": "2.0.0", "apkUrl": "${web.url("/app.apk")}"}"""))
                web.enqueue(MockResponse().setBody("ota apk"))
                // Switched off, OTA is left out of the download as it is of the check.
                runBlocking { app.settingsRepository.setOtaUrl(web.url("/update.json").toString()); app.settingsRepository.setOtaEnabled(false) }
                rule.waitFor { app.settingsRepository.otaUrl.value.isNotBlank() && !app.settingsRepository.otaEnabled.value }
                assertEquals(fromFtp.data, install("Télécharger").data)
                runBlocking { app.settingsRepository.setOtaEnabled(true) }
                rule.waitFor { app.settingsRepository.otaEnabled.value }
                val fromOta = install("Télécharger").data!!
                assertTrue(fromOta.toString().startsWith("content://com.solvavex.collection.fileprovider/downloads/ota_updates/"))
                assertEquals("ota apk", rule.activity.contentResolver.openInputStream(fromOta)!!.reader().readText())
                assertEquals(listOf("/update.json", "/app.apk"), List(2) { web.takeRequest().path })
            }
        }
    }
}
