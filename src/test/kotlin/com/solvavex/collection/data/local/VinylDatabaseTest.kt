/*
 * Opens the local database through VinylDatabase.get under Robolectric and checks it two ways. The
 * first test goes through CollectionRepository, whose writes must each fire the callback it is
 * given. The second writes a version-1 file by hand with the platform SQLite API, then opens it.
 * reset runs around every test, so each one starts with no cached instance and no file on disk.
 */
package com.solvavex.collection.data.local

import android.app.Application
import android.content.Context
import android.database.sqlite.SQLiteDatabase
import androidx.test.core.app.ApplicationProvider
import com.solvavex.collection.data.CollectionRepository
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class VinylDatabaseTest {
    private val context: Context = ApplicationProvider.getApplicationContext()

    /**
     * Runs both before and after each test. closeAndReset comes first so that the following get
     * cannot hand back an instance opened on the file that is then deleted.
     */
    @Before
    @After
    fun reset() {
        VinylDatabase.closeAndReset()
        context.deleteDatabase("vinyls.db")
    }

    @Test
    fun repositoryQueriesAndWritesNotifyEachChange() = runBlocking {
        var changes = 0
        val repository = CollectionRepository(VinylDatabase.get(context).vinylDao()) { changes++ }
        val air = repository.add(Vinyl(artist = "Air", title = "Moon Safari", owner = "Léa"))
        repository.add(Vinyl(artist = "Daft Punk", title = "Discovery", status = "SOUHAITE", owner = "Léa"))
        repository.add(Vinyl(artist = "Kraftwerk", title = "Trans Europa Express", owner = "Tom"))
        // Records added without a status are owned (POSSEDE), so the two of them are listed and
        // the wanted one is not. The empty query does not narrow the list.
        assertEquals(listOf("Air", "Kraftwerk"), repository.observeSearch("", "POSSEDE").first().map { it.artist })
        assertEquals(listOf("Moon Safari"), repository.observeSearch("SAFARI", "POSSEDE").first().map { it.title })
        // The wanted record matches the text but not the status, so nothing comes back.
        assertEquals(emptyList<Vinyl>(), repository.observeSearch("discovery", "POSSEDE").first())
        assertEquals(listOf("Discovery"), repository.observeByStatus("SOUHAITE").first().map { it.title })
        // Only owned records count for their owner.
        assertEquals(1, repository.countByUser("Léa").first())

        // update replaces the whole row with the same id.
        repository.update(repository.getById(air)!!.copy(owner = "Tom"))
        // Moving the first record to the other owner leaves two owned records under that name.
        assertEquals(2, repository.countByUser("Tom").first())
        // vinylCount counts every status: two owned plus one wanted is 3.
        assertEquals(3, repository.vinylCount().first())
        repository.delete(repository.getById(air)!!)
        assertEquals(2, repository.vinylCount().first())
        repository.clearAll()
        assertEquals(0, repository.vinylCount().first())
        // One callback per write: three adds, one update, one delete and clearAll make 6.
        assertEquals(6, changes)
    }

    @Test
    fun versionOneFileMigratesToSevenAndKeepsItsRows() = runBlocking {
        val file = context.getDatabasePath("vinyls.db").apply { parentFile!!.mkdirs() }
        SQLiteDatabase.openOrCreateDatabase(file, null).use { db ->
            db.execSQL(
                "CREATE TABLE solvavex (id INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, artist TEXT NOT NULL, " +
                    "title TEXT NOT NULL, year INTEGER, genre TEXT, label TEXT, format TEXT, support TEXT, " +
                    "barcode TEXT, discogsReleaseId INTEGER, coverUrl TEXT)",
            )
            db.execSQL("INSERT INTO solvavex (artist, title, year, support) VALUES ('Air', 'Moon Safari', 1998, 'Vinyle')")
            // The file's user version is what marks it as version 1, so opening it through
            // VinylDatabase takes the upgrade path.
            db.version = 1
        }
        val row = VinylDatabase.get(context).vinylDao().getAll().first().single()
        assertEquals("Moon Safari", row.title)
        assertEquals(1998, row.year)
        // The hand-written table has no status column, so POSSEDE here comes from the upgrade, as
        // does the null marketPrice.
        assertEquals("POSSEDE", row.status)
        assertEquals(null, row.marketPrice)
    }
}
