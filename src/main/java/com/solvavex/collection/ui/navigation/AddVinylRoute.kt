package com.solvavex.collection.ui.navigation

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composer
import androidx.compose.runtime.CompositionScopedCoroutineScopeCanceller
import androidx.compose.runtime.State
import androidx.compose.runtime.createCompositionCoroutineScope
import androidx.compose.runtime.isTraceInProgress
import androidx.compose.runtime.sourceInformationMarkerEnd
import androidx.compose.runtime.sourceInformationMarkerStart
import androidx.compose.runtime.traceEventEnd
import androidx.compose.runtime.traceEventStart
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController

import com.solvavex.collection.VinylApplication
import com.solvavex.collection.data.local.User
import com.solvavex.collection.data.local.Vinyl
import com.solvavex.collection.ui.screens.add.AddVinylScreen

import kotlin.coroutines.EmptyCoroutineContext

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * Body of the add-vinyl destination. The navigation host calls it with the entry's animation
 * scope, back stack entry, composer and change flags.
 */
internal class AddVinylRoute(
    private val app: VinylApplication,
    private val navController: NavHostController,
) : Function4<AnimatedContentScope, NavBackStackEntry, Composer, Int, Unit> {

    override fun invoke(
        scope: AnimatedContentScope,
        entry: NavBackStackEntry,
        composer: Composer,
        i: Int,
    ) {
        if (isTraceInProgress()) {
            traceEventStart(134488274, i, -1, "com.solvavex.collection.ui.navigation.AppNavigation.<anonymous>.<anonymous>.<anonymous>.<anonymous>.<anonymous>.<anonymous> (AppNavigation.kt:253)")
        }
        // Collection follows the lifecycle, so user updates pause while this destination is below
        // STARTED. Each new list recomposes this body.
        val state: State<List<User>> = app.settingsRepository.users.collectAsStateWithLifecycle(composer = composer, changed = 0)
        // Remembered coroutine scope, cancelled when it leaves the composition
        sourceInformationMarkerStart(composer, 773894976, "CC(rememberCoroutineScope)482@20332L144:Effects.kt#9igjgp")
        sourceInformationMarkerStart(composer, -954367824, "CC(remember):Effects.kt#9igjgp")
        var remembered: Any? = composer.rememberedValue()
        // The scope is created only on the first composition. Later passes reuse the remembered
        // canceller, so a save already running survives recomposition.
        if (remembered === Composer.Companion.Empty) {
            val canceller = CompositionScopedCoroutineScopeCanceller(
                createCompositionCoroutineScope(EmptyCoroutineContext, composer)
            )
            composer.updateRememberedValue(canceller)
            remembered = canceller
        }
        val canceller = remembered as CompositionScopedCoroutineScopeCanceller
        sourceInformationMarkerEnd(composer)
        val coroutineScope = canceller.coroutineScope
        sourceInformationMarkerEnd(composer)
        // Both read the same state value. An empty list gives no members and a null defaultOwner;
        // so does a list with no user marked isMe.
        val members = usersOf(state).map { it.name }
        val defaultOwner = usersOf(state).firstOrNull { it.isMe }?.name

        composer.startReplaceGroup(-611451010)
        val doneChanged = composer.changedInstance(navController)
        var result: Any? = composer.rememberedValue()
        // Rebuilt only when the navController instance changes, so the screen keeps one stable
        // onDone lambda across recompositions.
        if (doneChanged || result === Composer.Companion.Empty) {
            val f: () -> Unit = {
                navController.popBackStack()
            }
            result = f
            composer.updateRememberedValue(f)
        }
        @Suppress("UNCHECKED_CAST")
        val onDone = result as () -> Unit
        composer.endReplaceGroup()

        composer.startReplaceGroup(-611447830)
        // Uses `or`, not `||`, so every changedInstance call runs. Each call reads and stores its
        // own remembered slot, and short-circuiting would skip some of them.
        val addedChanged = composer.changedInstance(coroutineScope) or
            composer.changedInstance(app) or
            composer.changedInstance(navController)
        var added: Any? = composer.rememberedValue()
        if (addedChanged || added === Composer.Companion.Empty) {
            val f: (Vinyl, ByteArray?) -> Unit = { vinyl: Vinyl, coverBytes: ByteArray? ->
                onVinylAdded(coroutineScope, app, navController, vinyl, coverBytes)
            }
            added = f
            composer.updateRememberedValue(f)
        }
        @Suppress("UNCHECKED_CAST")
        val onAdded = added as (Vinyl, ByteArray?) -> Unit
        composer.endReplaceGroup()

        AddVinylScreen(
            members = members,
            defaultOwner = defaultOwner,
            onDone = onDone,
            onVinylAdded = onAdded,
            composer = composer,
            changed = 0,
            i = 0,
        )
        if (isTraceInProgress()) {
            traceEventEnd()
        }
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
