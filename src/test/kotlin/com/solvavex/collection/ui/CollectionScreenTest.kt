/*
 * Drives the collection screen and its view model on a fresh VinylApplication seeded with two
 * users and four records. show hosts the screen in a NavHost whose add destination is a stub, then
 * waits until the list has rendered. The tests act through the UI or call view model setters
 * directly. Updates arrive asynchronously, so every check polls with waitFor. stored reads the
 * repository to confirm that an edit, delete or owner change really reached storage.
 */
package com.solvavex.collection.ui

import androidx.compose.material3.Text
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.longClick
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import androidx.compose.ui.test.performTouchInput
import androidx.navigation.compose.NavHost
import androidx.navigation.compose.composable
import androidx.navigation.compose.rememberNavController
import com.solvavex.collection.VinylApplication
import com.solvavex.collection.data.local.DefaultView
import com.solvavex.collection.data.local.User
import com.solvavex.collection.data.local.Vinyl
import com.solvavex.collection.freshApp
import com.solvavex.collection.waitFor
import com.solvavex.collection.ui.screens.collection.CollectionScreen
import com.solvavex.collection.ui.screens.collection.CollectionViewModel
import com.solvavex.collection.ui.screens.collection.SortBy
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class CollectionScreenTest {
    @get:Rule
    val rule = createComposeRule()
    private lateinit var app: VinylApplication

    @Before
    fun records() = runBlocking {
        app = freshApp()
        // The user flagged isMe is the one the MA_COLLECTION default view filters on, as
        // defaultViewStartsOnMyRecords expects.
        app.settingsRepository.setUsers(listOf(User("Léa", isMe = true), User("Tom")))
        // One record per user and two with no owner, one of those wanted. One genre field joins
        // two values with a comma, and only two records have a year.
        listOf(
            Vinyl(artist = "Serge Gainsbourg", title = "Histoire de Melody Nelson", year = 1971, genre = "Rock, Pop", owner = "Tom"),
            Vinyl(artist = "Air", title = "Moon Safari", year = 1998, genre = "Electronic", owner = "Léa"),
            Vinyl(artist = "Daft Punk", title = "Discovery", status = "SOUHAITE", support = "CD"),
            Vinyl(artist = "Kraftwerk", title = "Trans Europa Express", genre = "Electronic", support = "Vinyle"),
        ).forEach { app.collectionRepository.add(it) }
    }

    /**
     * Each call builds a new view model unless one is passed; tests that read view model state
     * pass their own.
     */
    private fun show(viewModel: CollectionViewModel = CollectionViewModel.Factory(app.collectionRepository).create(CollectionViewModel::class.java)) {
        rule.setContent {
            val nav = rememberNavController()
            NavHost(nav, startDestination = "collection") {
                composable("collection") { CollectionScreen(app, viewModel, nav) }
                // A stub destination, so the add button's navigation can be checked by this text
                // alone.
                composable("ajout") { Text("Formulaire d'ajout") }
            }
        }
        // The list loads asynchronously, so this waits for a seeded title to render.
        rule.waitFor { rule.onAllNodes(hasText("Moon Safari")).fetchSemanticsNodes().isNotEmpty() }
    }

    private fun stored() = runBlocking { app.collectionRepository.observeAll().first() }

    @Test
    fun browseSearchEditSelectAndDelete() {
        show()
        // A typo still finds the record; the status chip narrows the list.
        rule.onNode(hasText("Rechercher artiste, titre, genre, label, EAN…") and hasSetTextAction()).performTextInput("gainsbourh")
        // The misspelt query is expected to still find its record; the other row leaving shows the
        // list was narrowed.
        rule.waitFor { rule.onAllNodes(hasText("Moon Safari")).fetchSemanticsNodes().isEmpty() }
        rule.onNodeWithText("Histoire de Melody Nelson").assertExists()
        // Once typed, the field's text is the query, so that is how the field is found again to
        // clear it.
        rule.onNode(hasText("gainsbourh") and hasSetTextAction()).performTextReplacement("")
        // Rows read "artist · year · owner" under their title (the greeting card shows titles too).
        rule.onNodeWithText("Souhaités").performClick()
        // With the wanted chip, the owned row goes. The wanted record, with no year or owner,
        // reads artist · support.
        rule.waitFor { rule.onAllNodes(hasText("Air · 1998 · Léa")).fetchSemanticsNodes().isEmpty() }
        rule.onNodeWithText("Daft Punk · CD").assertExists()
        rule.onNodeWithText("Tous").performClick()

        // Opening a record lets it be changed, then deleted.
        rule.waitFor { rule.onAllNodes(hasText("Air · 1998 · Léa")).fetchSemanticsNodes().isNotEmpty() }
        rule.onNodeWithText("Air · 1998 · Léa").performClick()
        rule.onNode(hasText("Titre") and hasSetTextAction()).performTextReplacement("Moon Safari (remaster)")
        rule.onNodeWithText("Enregistrer").performClick()
        // The edit is checked in storage, not on screen. Only the title changed, so the subtitle
        // still finds the row to open it again.
        rule.waitFor { stored().any { it.title == "Moon Safari (remaster)" } }
        rule.onNodeWithText("Air · 1998 · Léa").performClick()
        rule.onNodeWithText("Supprimer").performClick()
        // Four seeded records minus the deleted one.
        rule.waitFor { stored().size == 3 }

        // Selection mode: a long press, a second record, then one owner for both.
        rule.onNodeWithText("Daft Punk · CD").performTouchInput { longClick() }
        rule.onNodeWithText("Kraftwerk · Vinyle").performClick()
        rule.onNodeWithText("2 sélectionné(s)").assertExists()
        rule.onNodeWithText("Attribuer à").performClick()
        rule.onNodeWithText("Léa").performClick()
        // Neither selected record had an owner, and that user's only other record was just
        // deleted, so 2 means both were assigned.
        rule.waitFor { stored().count { it.owner == "Léa" } == 2 }

        rule.onNodeWithContentDescription("Ajouter un disque").performClick()
        rule.onNodeWithText("Formulaire d'ajout").assertExists()
    }

    @Test
    fun defaultViewStartsOnMyRecords() {
        runBlocking { app.settingsRepository.setDefaultView(DefaultView.MA_COLLECTION) }
        val viewModel = CollectionViewModel.Factory(app.collectionRepository).create(CollectionViewModel::class.java)
        show(viewModel)
        // The default view is applied asynchronously: the owner filter becomes the isMe user.
        rule.waitFor { viewModel.filters.value.owners == setOf("Léa") }
        // The ownerless wanted record then leaves the list.
        rule.waitFor { rule.onAllNodes(hasText("Daft Punk · CD")).fetchSemanticsNodes().isEmpty() }
    }

    @Test
    fun filtersAndSortRules() {
        val viewModel = CollectionViewModel.Factory(app.collectionRepository).create(CollectionViewModel::class.java)
        show(viewModel)
        fun titles() = viewModel.vinyls.value.map { it.title }
        // A genre matches one of the joined values; a group is the whole artist name.
        viewModel.setGenre("Pop")
        // Only the record whose genre field joins two values contains Pop.
        rule.waitFor { titles() == listOf("Histoire de Melody Nelson") }
        viewModel.setGenre(null)
        // Lower case still finds the artist, so the match ignores case.
        viewModel.setGroup("air")
        rule.waitFor { titles() == listOf("Moon Safari") }
        viewModel.setGroup(null)
        // Records with no owner leave as soon as an owner is chosen.
        viewModel.setOwners(setOf("Tom", "Léa"))
        // With both users chosen, the two ownerless records drop out, leaving 2.
        rule.waitFor { titles().size == 2 }
        viewModel.setOwners(emptySet())
        // Undated records sort after every dated one.
        viewModel.setSortBy(SortBy.ANNEE)
        // 1971 comes before 1998, then the two undated records follow in the order shown.
        rule.waitFor {
            titles() == listOf("Histoire de Melody Nelson", "Moon Safari", "Discovery", "Trans Europa Express")
        }
        // Each comma-separated value is listed once, sorted: Electronic is on two records but
        // appears once.
        assertEquals(listOf("Electronic", "Pop", "Rock"), viewModel.genres.value)
    }
}
