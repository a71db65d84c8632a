package com.solvavex.collection.ui.navigation

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController

import com.solvavex.collection.VinylApplication
import com.solvavex.collection.data.local.User
import com.solvavex.collection.data.local.Vinyl
import com.solvavex.collection.ui.screens.add.AddVinylScreen
import com.solvavex.collection.ui.screens.add.AddVinylSave

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * Body of the add-vinyl destination. The navigation host calls it with the entry's animation
 * scope and back stack entry.
 */
internal class AddVinylRoute(
    private val app: VinylApplication,
    private val navController: NavHostController,
) {

    @Composable
    operator fun invoke(
        scope: AnimatedContentScope,
        entry: NavBackStackEntry,
    ) {
        // Collection follows the lifecycle, so user updates pause while this destination is below
        // STARTED. Each new list recomposes this body.
        val state: State<List<User>> = app.settingsRepository.users.collectAsStateWithLifecycle()
        // Remembered coroutine scope, cancelled when it leaves the composition. Later passes reuse
        // it, so a save already running survives recomposition.
        val coroutineScope = rememberCoroutineScope()
        // Both read the same state value. An empty list gives no members and a null defaultOwner;
        // so does a list with no user marked isMe.
        val members = usersOf(state).map { it.name }
        val defaultOwner = usersOf(state).firstOrNull { it.isMe }?.name

        // Rebuilt only when the navController instance changes, so the screen keeps one stable
        // onDone lambda across recompositions.
        val onDone = remember(navController) {
            {
                navController.popBackStack()
                Unit
            }
        }

        val onAdded = remember(coroutineScope, app, navController) {
            { vinyl: Vinyl, coverBytes: ByteArray? ->
                onVinylAdded(coroutineScope, app, navController, vinyl, coverBytes)
            }
        }

        AddVinylScreen(
            members = members,
            defaultOwner = defaultOwner,
            onDone = onDone,
            onVinylAdded = onAdded,
        )
    }

    // Saves the vinyl in a fire-and-forget coroutine on the remembered scope.
    private fun onVinylAdded(
        scope: CoroutineScope,
        application: VinylApplication,
        controller: NavHostController,
        vinyl: Vinyl,
        coverBytes: ByteArray?,
    ) {
        // The coroutine belongs to the remembered composition scope, so leaving the composition
        // before the save ends cancels it.
        scope.launch(
            block = AddVinylSave(
                application,
                vinyl,
                coverBytes,
                controller
            )
        )
    }

    private fun usersOf(value: State<List<User>>): List<User> = value.value
}
