/*
 * Drives the stats screen's tabs with a MockWebServer in place of the Discogs API. `open` installs
 * a dispatcher in which any search returns release 2, and a price request returns the price mapped
 * to its release id or a 500 when the id is absent. The first test checks counts, the price
 * refresh that starts on opening, sorting, the wish check and the saved targets, and opens the
 * badges tab. The second checks that a refresh that can price nothing reports an error and keeps
 * the old price.
 */
package com.solvavex.collection.ui.screens.stats

import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextReplacement
import androidx.compose.ui.semantics.SemanticsProperties
import com.solvavex.collection.baseUrlsAt
import com.solvavex.collection.data.local.Vinyl
import com.solvavex.collection.freshApp
import com.solvavex.collection.json
import com.solvavex.collection.waitFor
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The stats tab as the app opens it: view model from its Factory over the app's repositories. */
@RunWith(RobolectricTestRunner::class)
class StatsScreenTest {
    @get:Rule val rule = createComposeRule()
    /**
     * As a rule the server is started and shut down around each test. The next rule points the
     * app's base URLs at it.
     */
    @get:Rule val server = MockWebServer()
    @get:Rule val baseUrls = baseUrlsAt(server)

    /**
     * Installs the dispatcher on the shared server and returns a fresh app.
     */
    private fun open(prices: Map<String, Double>) = freshApp().also { app ->
        server.dispatcher = object : Dispatcher() {
            override fun dispatch(request: RecordedRequest): MockResponse {
                // The path includes the query. The price key is the text between "/stats/" and
                // "?", so "/stats/2?x=y" gives "2".
                val path = request.path!!
                val body = when {
                    // Every search answers with release 2. This is how Discovery, which has no
                    // release id, gets id 2 and the price 12.
                    path.startsWith("/database/search") ->
                        """{"results":[{"id":2,"type":"release","format":["CD"],"year":"2001"}]}"""
                    else -> prices[path.substringAfter("/stats/").substringBefore("?")]
                        ?.let { """{"num_for_sale":3,"lowest_price":{"value":$it,"currency":"EUR"}}""" }
                        ?: return MockResponse().setResponseCode(500)
                }
                return json(body)
            }
        }
    }

    /**
     * Matches substrings, so "Marché : 14,00 €" is found inside a longer line.
     */
    private fun shown(text: String) = rule.onAllNodesWithText(text, substring = true).fetchSemanticsNodes().isNotEmpty()

    private fun await(text: String) = rule.waitFor(tick = 100) { shown(text) }

    @Test
    fun tabsShowTheFiguresRefreshWritesPricesAndTargetsAreSaved() = runBlocking {
        // Release prices: Air (1) 20, Discovery (2) 12, Kraftwerk (3) 14.
        val app = open(mapOf("1" to 20.0, "2" to 12.0, "3" to 14.0))
        val repo = app.collectionRepository
        repo.add(Vinyl(artist = "Air", title = "Moon Safari", genre = "Electronic, Pop", owner = "Léa", discogsReleaseId = 1))
        repo.add(Vinyl(artist = "Daft Punk", title = "Discovery", genre = "Electronic", owner = "Tom"))
        // The wish goes from a market price of 18 to 14, which is a drop. 14 is at or under its 15
        // targets, so the target counts as reached.
        val wish = repo.add(Vinyl(artist = "Kraftwerk", title = "Computer World", genre = "Electronic", status = "SOUHAITE",
            discogsReleaseId = 3, marketPrice = 18.0, alertPrice = 15.0, alertPriceNM = 15.0))
        val vm = StatsViewModel.Factory(repo, app.discogsRepository, app.settingsRepository).create(StatsViewModel::class.java)
        rule.setContent { StatsScreen(vm) }

        await("Par utilisateur")
        // Three records in total. The SOUHAITE one counts as wished and the other two as owned.
        assertEquals(listOf("3", "2", "1"), listOf("Total", "Possédés", "Souhaités").map { valueOf(it) })
        // "Electronic, Pop" counts in both genres, so Electronic is 3 and Pop is 1.
        assertEquals("3", valueOf("Electronic"))
        assertEquals("1", valueOf("Pop"))
        assertTrue(shown("Premier disque"))

        // Started with prices to check: the owned records are priced; Discovery's release id,
        // found by a text search, is kept with its price.
        rule.waitFor(tick = 100) { runBlocking { repo.observeAll().first() }.count { it.marketPrice != null } == 3 }
        val discovery = repo.observeAll().first().single { it.title == "Discovery" }
        assertEquals(12.0, discovery.marketPrice!!, 0.0)
        assertEquals(2L, discovery.discogsReleaseId)

        rule.onNodeWithText("Valeur").performClick()
        // The value is 20 + 12 = 32 from the owned records only. The wish's 14 is left out. The
        // default order is descending price.
        await("32,00 €")
        assertEquals(listOf("Air", "Daft Punk"), details())
        rule.onNodeWithText("Tri : Prix décroissant").performClick()
        rule.onNodeWithText("Prix croissant").performClick()
        rule.waitForIdle()
        assertEquals(listOf("Daft Punk", "Air"), details())

        rule.onNodeWithText("Alertes").performClick()
        // "Vérifier les souhaits" is clicked only after the view model's refresh flag clears.
        rule.waitFor(tick = 100) { !vm.state.value.refreshing }
        rule.onNodeWithText("Vérifier les souhaits").performClick()
        await("1 prix cible atteint(s) · 1 baisse(s)")
        assertTrue(shown("Marché : 14,00 €") && shown("Prix cible atteint"))

        // NM cleared by zero, VG+ set with a comma: the target drops under the market price.
        val fields = rule.onAllNodes(hasSetTextAction())
        // A zero clears the NM target to null. "12,5" is read with a comma as 12.5 for VG+.
        fields[0].performTextReplacement("0")
        fields[1].performTextReplacement("12,5")
        rule.onNodeWithText("Enregistrer les cibles").performScrollTo().performClick()
        // The target is now 12.5 against a market price of 14, so nothing is reached. The 18 → 14
        // drop still counts.
        await("0 prix cible atteint(s) · 1 baisse(s)")
        val saved = repo.getById(wish)!!
        // The order is general, NM, VG+, M. The general target also ends at 12.5.
        assertEquals(listOf(12.5, null, 12.5, null), listOf(saved.alertPrice, saved.alertPriceNM, saved.alertPriceVGplus, saved.alertPriceM))

        rule.onNodeWithText("Badges").performClick()
        await("Badges de la famille")
    }

    @Test
    fun aRefreshWhereNothingCanBeCheckedReportsTheError() = runBlocking {
        // An empty map makes every price request answer 500.
        val app = open(emptyMap())
        val id = app.collectionRepository.add(Vinyl(artist = "Air", title = "Moon Safari", discogsReleaseId = 1, marketPrice = 9.0))
        val vm = StatsViewModel.Factory(app.collectionRepository, app.discogsRepository, app.settingsRepository)
            .create(StatsViewModel::class.java)
        rule.setContent { StatsScreen(vm) }
        rule.onNodeWithText("Valeur").performClick()
        await("Vérification impossible")
        // The failed refresh keeps the earlier 9.0.
        assertEquals(9.0, app.collectionRepository.getById(id)!!.marketPrice!!, 0.0)
    }

    /** The value shown on the line of [label] (each line is a label text then a value text). */
    private fun valueOf(label: String): String {
        // Collects the text of every node in tree order and returns the entry after the label. If
        // the label is absent, `indexOf` gives -1 and the first text is returned.
        val texts = rule.onAllNodes(hasText("", substring = true)).fetchSemanticsNodes()
            .flatMap { it.config.getOrElse(SemanticsProperties.Text) { emptyList() } }.map { it.text }
        return texts[texts.indexOf(label) + 1]
    }

    /**
     * Detail lines read "artist — …". Keeping what comes before " — " gives the artists in display
     * order.
     */
    private fun details() = rule.onAllNodesWithText(" — ", substring = true).fetchSemanticsNodes()
        .map { it.config[SemanticsProperties.Text].first().text.substringBefore(" — ") }
}
