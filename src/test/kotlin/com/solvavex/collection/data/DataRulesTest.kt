package com.solvavex.collection.data

import com.solvavex.collection.data.backup.Crypto
import com.solvavex.collection.data.local.VinylStatus
import com.solvavex.collection.remote.discogs.DiscogsFormat
import com.solvavex.collection.remote.discogs.DiscogsMaster
import com.solvavex.collection.remote.discogs.DiscogsRelease
import com.solvavex.collection.remote.discogs.DiscogsSearchResult
import com.solvavex.collection.remote.discogs.DiscogsTrack
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Assert.fail
import org.junit.Test

class DataRulesTest {
    @Test
    fun fuzzyToleratesTyposAndAccentsButNotShortQueries() {
        assertTrue(Fuzzy.matches("gainsbourg", "Serge Gainsbourg"))
        assertTrue(Fuzzy.matches("gainsbourh", "Serge Gainsbourg"))
        assertTrue(Fuzzy.matches("oxygene", "Oxygène"))
        assertFalse(Fuzzy.matches("ab", "ac"))
        assertFalse(Fuzzy.matches("zzzzzz", "Moon Safari"))
        assertTrue(Fuzzy.sameAlbum("Air - Moon Safari", "moon safari"))
        assertFalse(Fuzzy.sameAlbum("Discovery", "Talkie Walkie"))
        assertTrue(Fuzzy.sameSupport(null, "CD"))
        assertFalse(Fuzzy.sameSupport("Vinyle", "CD"))
    }

    @Test
    fun searchFiltersKeepFormatsAndEuropeanCountries() {
        val lp = result(1, format = listOf("Vinyl", "LP"), country = "France")
        val cd = result(2, format = listOf("CD"), country = "Germany")
        val us = result(3, format = listOf("Vinyl"), country = "US")
        val all = listOf(lp, cd, us)
        assertEquals(listOf(lp), SearchFilters().apply(all))
        assertEquals(listOf(lp, cd), SearchFilters(vinyls = true, cds = true).apply(all))
        assertEquals(listOf(lp, us), SearchFilters(europeOnly = false).apply(all))
        assertEquals(all, SearchFilters(vinyls = false, cds = false, europeOnly = false).apply(all))
    }

    @Test
    fun searchResultBecomesVinyl() {
        val vinyl = result(7, format = listOf("CD", "Album"), country = "Europe").toVinyl(VinylStatus.SOUHAITE, "Léa")
        assertEquals("Air", vinyl.artist)
        assertEquals("Moon Safari", vinyl.title)
        assertEquals(1998, vinyl.year)
        assertEquals("CD", vinyl.support)
        assertEquals(7L, vinyl.discogsReleaseId)
        assertEquals("SOUHAITE", vinyl.status)
        assertEquals("Léa", vinyl.owner)
        // A master keeps no release id; a title without separator fills both fields.
        val master = result(8).copy(type = "master", title = "Untitled").toVinyl()
        assertNull(master.discogsReleaseId)
        assertEquals("Untitled", master.artist)
        assertEquals("POSSEDE", master.status)
    }

    @Test
    fun releaseAndMasterBecomeDetails() {
        val release = DiscogsRelease(
            id = 11, title = "Discovery", year = 2001,
            formats = listOf(DiscogsFormat("Vinyl", "2")),
            tracklist = listOf(DiscogsTrack("A1", "One More Time", "5:20")),
        )
        val detail = release.toDetail()
        assertEquals(listOf("Vinyl 2"), detail.formats)
        assertEquals("Vinyle", detail.support)
        val vinyl = detail.toVinyl(barcode = "724384960612")
        assertEquals("A1 - One More Time - 5:20", vinyl.tracklist)
        assertEquals(11L, vinyl.discogsReleaseId)
        val masterDetail = DiscogsMaster(id = 5, title = "Discovery", mainRelease = 11).toDetail(release)
        assertTrue(masterDetail.isMaster)
        assertEquals(listOf("Vinyl 2"), masterDetail.formats)
        assertNull(masterDetail.toVinyl().discogsReleaseId)
    }

    @Test
    fun cryptoRoundTripsOnlyWithTheSameId() {
        val data = "SQLite format 3".toByteArray()
        val sealed = Crypto.encrypt(" famille-42 ", data)
        assertArrayEquals(data, Crypto.decrypt("famille-42", sealed))
        try {
            Crypto.decrypt("famille-43", sealed)
            fail("a wrong id must not decrypt")
        } catch (_: Exception) {
        }
    }

    private fun result(id: Long, format: List<String> = listOf("Vinyl"), country: String? = "France") =
        DiscogsSearchResult(
            id = id, type = "release", title = "Air - Moon Safari", year = "1998",
            format = format, country = country,
        )
}
