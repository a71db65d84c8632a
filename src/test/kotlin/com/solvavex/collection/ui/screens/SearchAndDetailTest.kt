/*
 * Tests the search screen and the record detail with view models built from a fresh app whose
 * users list flags one as isMe, against MockWebServer through baseUrlsAt. The search test covers
 * the default format and region filters and the marks for stored records. It also adds records as
 * owned and as wanted, shows the empty and error states, and drops a late reply to an older query.
 * The detail test swaps a state-backed target from a master to a release. Once the album is
 * stored, no add button is offered.
 */
package com.solvavex.collection.ui.screens

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.test.assertCountEquals
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performImeAction
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextReplacement
import com.solvavex.collection.VinylApplication
import com.solvavex.collection.baseUrlsAt
import com.solvavex.collection.data.local.User
import com.solvavex.collection.data.local.Vinyl
import com.solvavex.collection.freshApp
import com.solvavex.collection.json
import com.solvavex.collection.waitFor
import com.solvavex.collection.ui.screens.detail.VinylDetailScreen
import com.solvavex.collection.ui.screens.detail.VinylDetailViewModel
import com.solvavex.collection.ui.screens.search.SearchScreen
import com.solvavex.collection.ui.screens.search.SearchViewModel
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The search tab and the record detail, against a MockWebServer standing in for Discogs. */
@RunWith(RobolectricTestRunner::class)
class SearchAndDetailTest {
    @get:Rule val rule = createComposeRule()
    @get:Rule val server = MockWebServer()
    @get:Rule val baseUrls = baseUrlsAt(server)

    @Test
    fun searchFiltersAddsMarksAndOpensResults() {
        val app = appWithLea()
        // A wanted copy of the master's album is stored first, so the search can mark it.
        runBlocking { app.collectionRepository.add(Vinyl(artist = "Air", title = "Moon Safari", support = "Vinyle", status = "SOUHAITE")) }
        val vm = SearchViewModel.Factory(app.discogsRepository, app.collectionRepository, app.settingsRepository)
            .create(SearchViewModel::class.java)
        val opened = mutableListOf<String>()
        rule.setContent { SearchScreen(vm) { kind, id -> opened += "$kind/$id" } }
        server.enqueue(json("""{"results":[
            {"id":1,"type":"master","title":"Air - Moon Safari","format":["Vinyl","CD"]},
            {"id":2,"type":"release","title":"Air - Talkie Walkie","format":["CD"],"country":"Europe"},
            {"id":3,"type":"release","title":"Air - Pocket Symphony","year":"2007","format":["Vinyl","LP"],"country":"France"},
            {"id":4,"type":"release","title":"Air - Premiers Symptômes","format":["Vinyl"],"country":"US"}]}"""))
        search("air")
        // A text query goes out as q=.
        assertEquals("/database/search?q=air", server.takeRequest().path)
        // Default filters: vinyl only, Europe only.
        rule.waitFor { vm.results.value.isNotEmpty() }
        // Only the French vinyl release passes the defaults. Its row reads year · formats ·
        // country.
        rule.onNodeWithText("2007 · Vinyl, LP · France").assertExists()
        // Each of these fails a default filter: one is CD only, one has no country, one is a US
        // pressing.
        listOf("Air - Talkie Walkie", "Air - Moon Safari", "Air - Premiers Symptômes").forEach { rule.onNodeWithText(it).assertDoesNotExist() }
        // Toggles are picked by position, so these indexes follow the filter chips' order on
        // screen.
        rule.onAllNodes(isToggleable())[1].performClick() // CD
        rule.onNodeWithText("Air - Talkie Walkie").assertExists()
        // With the region filter off, the master and the US release show too.
        rule.onAllNodes(isToggleable())[2].performClick() // France / Europe off
        // Already in the collection as wanted: marked, with no add buttons.
        rule.onNode(hasText("Déjà dans la collection (souhaité)") and hasText("Air - Moon Safari")).assertExists()
        // The master row carries the stored record's mark and offers no add.
        rule.onNode(hasContentDescription("Ajouter comme possédé") and inRow("Air - Moon Safari")).assertDoesNotExist()

        rule.onNode(hasContentDescription("Ajouter comme possédé") and inRow("Air - Talkie Walkie")).performClick()
        rule.onNode(hasContentDescription("Ajouter comme souhaité") and inRow("Air - Premiers Symptômes")).performClick()
        rule.waitFor { collection(app).size == 3 }
        // Sorted by title, the wanted record comes first, so the destructuring takes it as wanted.
        val (wanted, owned) = collection(app).filter { it.title != "Moon Safari" }.sortedBy { it.title }
        // Added as owned: support CD taken from the format list, no owner, release id 2.
        assertEquals(listOf("Talkie Walkie", "CD", "POSSEDE", null, 2L), listOf(owned.title, owned.support, owned.status, owned.owner, owned.discogsReleaseId))
        // Added as wanted: the owner is the isMe user.
        assertEquals(listOf("Premiers Symptômes", "SOUHAITE", "Léa"), listOf(wanted.title, wanted.status, wanted.owner))
        // Only the release not yet added still offers an add.
        rule.onAllNodes(hasContentDescription("Ajouter comme souhaité")).assertCountEquals(1) // Pocket Symphony's

        rule.onNodeWithText("Air - Moon Safari").performClick()
        rule.onNodeWithText("Air - Talkie Walkie").performClick()
        // Each row opens with its own type, so the master opens as master/1.
        assertEquals(listOf("master/1", "release/2"), opened)

        server.enqueue(json("""{"results":[]}"""))
        search("724384497811")
        // An all-digit query goes out as barcode= instead of q=.
        assertEquals("/database/search?barcode=724384497811", server.takeRequest().path)
        rule.waitFor { !vm.state.value.loading }
        rule.onNodeWithText("Aucun résultat").assertExists()
        server.enqueue(MockResponse().setResponseCode(503))
        search("air")
        rule.waitFor { vm.state.value.error != null }
        // A 503 reply surfaces as an error containing HTTP 503.
        rule.onNodeWithText("HTTP 503", substring = true).assertExists()

        // A slower answer to an earlier query does not replace the newer one's.
        server.enqueue(json(ONE_RESULT.replace("ID", "8")).setBodyDelay(1, TimeUnit.SECONDS))
        // The first reply, queued just above, is held one second; this one comes at once.
        server.enqueue(json(ONE_RESULT.replace("ID", "9")))
        search("air 1998")
        // Waiting for the first request makes the two queries reach the server in order.
        server.takeRequest()
        search("air 2004")
        rule.waitFor { vm.results.value.isNotEmpty() }
        // Sleeps past the delay so the older reply has arrived before the check.
        Thread.sleep(1_500)
        rule.waitFor { !vm.state.value.loading }
        // Only the newer query's result is kept.
        assertEquals(listOf(9L), vm.results.value.map { it.id })
    }

    @Test
    fun detailShowsMasterAndReleaseAndAddsOnlyOnce() {
        val app = appWithLea()
        val vm = VinylDetailViewModel.Factory(app.discogsRepository, app.collectionRepository, app.settingsRepository)
            .create(VinylDetailViewModel::class.java)
        // A state-backed target, so changing it recomposes the screen with new arguments.
        var target by mutableStateOf("master" to 70L)
        rule.setContent { VinylDetailScreen(vm, target.first, target.second) {} }
        server.enqueue(json("""{"id":70,"title":"Trans Europa Express","year":1977,"artists":[{"name":"Kraftwerk"}],
            "genres":["Electronic"],"styles":["Krautrock"],"main_release":7,"tracklist":[{"position":"A1","title":"Europa Endlos","duration":"9:40"}]}"""))
        // The master's main_release is 7, so the detail fetches the master and then this release,
        // in that order.
        server.enqueue(json(RELEASE_7))
        rule.waitFor { vm.state.value.detail != null }
        assertEquals(listOf("/masters/70", "/releases/7"), listOf(server.takeRequest().path, server.takeRequest().path))
        // The year comes from the master; labels, formats, country and notes come from the
        // release. Substring matching lets the shorter label name match the longer one, and
        // Formats reads name then qty.
        listOf("Kraftwerk", "Trans Europa Express", "Année : 1977", "Genres : Electronic, Krautrock", "Labels : Kling Klang, EMI",
            "Formats : Vinyl 1", "Pays : Germany", "A1  Europa Endlos  9:40", "German pressing.")
            .forEach { rule.onNodeWithText(it, substring = true).performScrollTo() }

        rule.onNodeWithText("Souhaité").performScrollTo().performClick()
        rule.waitFor { collection(app).isNotEmpty() }
        val added = collection(app).single()
        // Added from a master, the record has no release id; as wanted, it gets the isMe user as
        // owner.
        assertEquals(listOf("Trans Europa Express", "SOUHAITE", "Léa", null), listOf(added.title, added.status, added.owner, added.discogsReleaseId))
        rule.onNodeWithText("Ajouté à la collection").assertExists()
        // The add buttons go once the record is stored.
        rule.onNodeWithText("Souhaité").assertDoesNotExist()

        // The release of the same album is already in the collection: no add offered.
        server.enqueue(json(RELEASE_7))
        // Only the release reply is queued, for the fresh load the new target starts.
        target = "release" to 7L
        // existing is filled because the stored record is recognised as the same album.
        rule.waitFor { vm.state.value.existing != null }
        rule.onNodeWithText("Déjà dans la collection (souhaité)").assertExists()
        rule.onNodeWithText("Ajouter (possédé)").assertDoesNotExist()
    }

    /**
     * The isMe user is listed second, so the owner given to wanted adds is not simply the first
     * user.
     */
    private fun appWithLea() = freshApp().also { app ->
        runBlocking { app.settingsRepository.setUsers(listOf(User("Tom"), User("Léa", isMe = true))) }
        // Waits for the users flow to carry both users before the view models are built.
        rule.waitFor { app.settingsRepository.users.value.size == 2 }
    }

    private fun search(query: String) {
        // The screen has one text field, and the IME action submits the query.
        rule.onNode(hasSetTextAction()).performTextReplacement(query)
        rule.onNode(hasSetTextAction()).performImeAction()
    }

    private fun inRow(title: String) = hasAnyAncestor(hasText(title))

    private fun collection(app: VinylApplication) = runBlocking { app.collectionRepository.observeAll().first() }

    private companion object {
        /**
         * ID is replaced for each use.
         */
        const val ONE_RESULT = """{"results":[{"id":ID,"type":"release","title":"Air - Love 2","format":["Vinyl"]}]}"""
        const val RELEASE_7 = """{"id":7,"title":"Trans Europa Express","year":1977,"artists":[{"name":"Kraftwerk"}],
            "genres":["Electronic"],"styles":["Krautrock"],"labels":[{"name":"Kling Klang"},{"name":"EMI Electrola"}],
            "formats":[{"name":"Vinyl","qty":"1"}],"country":"Germany","notes":"German pressing."}"""
    }
}
