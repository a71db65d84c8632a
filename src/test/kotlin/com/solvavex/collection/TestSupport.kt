package com.solvavex.collection

import android.database.sqlite.SQLiteDatabase
import android.os.Looper
import androidx.compose.ui.test.junit4.ComposeTestRule
import androidx.datastore.preferences.core.edit
import androidx.test.core.app.ApplicationProvider
import com.solvavex.collection.data.backup.Crypto
import com.solvavex.collection.data.backup.SyncManager
import com.solvavex.collection.data.local.VinylDatabase
import com.solvavex.collection.data.local.settingsDataStore
import java.io.File
import java.time.Duration
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.cancel
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import org.apache.ftpserver.FtpServerFactory
import org.apache.ftpserver.ftplet.DefaultFtplet
import org.apache.ftpserver.ftplet.FtpRequest
import org.apache.ftpserver.ftplet.FtpSession
import org.apache.ftpserver.impl.DefaultFtpServer
import org.apache.ftpserver.listener.ListenerFactory
import org.apache.ftpserver.usermanager.PropertiesUserManagerFactory
import org.apache.ftpserver.usermanager.impl.BaseUser
import org.apache.ftpserver.usermanager.impl.WritePermission
import org.junit.rules.ExternalResource
import org.robolectric.Shadows.shadowOf

/** The app of the last test that called [freshApp]. */
private var lastApp: VinylApplication? = null

/**
 * The app under test, on an empty collection and empty settings: Robolectric keeps the database
 * and the settings data store of earlier tests in the same process.
 */
fun freshApp(): VinylApplication {
    val app = ApplicationProvider.getApplicationContext<VinylApplication>()
    // Each test has its own app, and the start path of the last one (downloadOnStart) still waits
    // for a collection id in the shared settings: ended here, so that it does not restore into this
    // test when it sets one. Tests that never call freshApp run on a plain Application.
    lastApp?.takeIf { it !== app }?.let { last ->
        (SyncManager::class.java.getDeclaredField("scope").apply { isAccessible = true }.get(last.syncManager) as CoroutineScope).cancel()
    }
    lastApp = app
    VinylDatabase.closeAndReset()
    app.deleteDatabase("vinyls.db")
    runBlocking {
        app.settingsDataStore.edit { it.clear() }
        // The app reads its settings through flows of their own: a screen opened now shows them cleared.
        app.settingsRepository.collectionId.first { it.isEmpty() }
    }
    return app
}

/**
 * A real FTP server (Apache FtpServer) on port 21 of this machine, where FtpSync connects; user
 * "famille", password "secret", its home in [root] with the app's "FTP/solvavex_collection" folder.
 */
class EmbeddedFtp(val root: File) : AutoCloseable {
    /** Runs on the server's thread before each command (its name), e.g. to hold one while the app waits. */
    @Volatile var beforeCommand: (String) -> Unit = {}

    private val server = FtpServerFactory().run {
        File(root, "FTP/solvavex_collection").mkdirs()
        userManager = PropertiesUserManagerFactory().createUserManager().apply {
            save(BaseUser().apply {
                name = "famille"
                password = "secret"
                homeDirectory = root.absolutePath
                authorities = listOf(WritePermission())
            })
        }
        addListener("default", ListenerFactory().apply { port = 21 }.createListener())
        ftplets = hashMapOf("hook" to object : DefaultFtplet() {
            override fun beforeCommand(session: FtpSession, request: FtpRequest) =
                super.beforeCommand(session, request).also { beforeCommand(request.command) }
        })
        createServer().apply { start() }
    }

    fun file(name: String) = File(root, "FTP/solvavex_collection/$name")

    /** Files received so far, each counted once its transfer has ended. */
    val uploads get() = (server as DefaultFtpServer).serverContext.ftpStatistics.totalUploadNumber

    /** Titles in the collection file that the app uploaded for [id], decrypted with [key]. */
    fun titles(id: String, key: String = id): List<String> {
        val plain = File.createTempFile("plain", ".db").apply { writeBytes(Crypto.decrypt(key, file("solvavex_$id.db").readBytes())) }
        return SQLiteDatabase.openOrCreateDatabase(plain, null).use { db ->
            db.rawQuery("SELECT title FROM solvavex", null).use { c -> List(c.count) { c.moveToNext(); c.getString(0) } }
        }.also { plain.delete() }
    }

    override fun close() = server.stop()
}

/**
 * Waits for work on Room's and the main thread alike: the main looper runs between checks, and
 * Robolectric's clock too by [tick] (the view models' pauses; not where an endless animation runs).
 */
fun ComposeTestRule.waitFor(tick: Long = 0, condition: () -> Boolean) = waitUntil(10_000) {
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(tick))
    condition()
}

/** A rule pointing the app's Discogs and Gemini base-URL settings at [server] during each test. */
fun baseUrlsAt(server: MockWebServer) = object : ExternalResource() {
    private val names = listOf("solvavex.discogs.url", "solvavex.gemini.url")
    override fun before() = names.forEach { System.setProperty(it, server.url("/").toString()) }
    override fun after() = names.forEach { System.clearProperty(it) }
}

fun json(body: String) = MockResponse().setHeader("Content-Type", "application/json").setBody(body)
