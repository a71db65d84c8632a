/*
 * Builds the Compose visuals of the record collection: per-member colours, cover fallbacks, the
 * greeting card, the turntable drawing, the badge shelf and the celebration overlay.
 * CelebrationOverlay collects Celebrations.flow, shows a banner for each event, plays a sound and
 * launches a confetti shower when the event asks for one. BadgeWatcher computes earned badges
 * through FestiveLogic, keeps their ids in shared preferences and passes any newly earned one to
 * Celebrations.celebrate. Sleeve, GreetingCard and GreetingTile share memberColor for the owner
 * dot. TurntableIllustration reads the platform animator scale through animationsReduced and draws
 * a still disc when it is zero.
 */
package com.solvavex.collection.ui.festive

import android.content.Context
import android.provider.Settings
import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.scaleIn
import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.LinearEasing
import androidx.compose.animation.core.RepeatMode
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.spring
import androidx.compose.animation.core.tween
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.rotate
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.graphics.drawscope.withTransform
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import coil.compose.AsyncImage
import com.solvavex.collection.data.local.Vinyl
import java.util.Calendar
import kotlinx.coroutines.delay
import kotlin.random.Random

// ── Joyeuseté visuelle ───────────────────────────────────────────────────────
// Palette membre, pochettes générées, mini-cartes, illustration, badges,
// célébration, salutation. Logique : FestiveLogic.kt.
// Respect de « Supprimer les animations » de la plateforme : repli statique.

// ── Palette par membre ───────────────────────────────────────────────────────
val MemberPalette = listOf(
    Color(0xFFFF6B3D), Color(0xFF2DD4BF), Color(0xFFFFC23D), Color(0xFFA78BFA),
    Color(0xFF60A5FA), Color(0xFFFF7EB6), Color(0xFF4ADE80), Color(0xFFFB923C),
)

/**
 * Returns null whenever FestiveLogic gives no index, and Sleeve then draws no owner dot at all.
 */
fun memberColor(owner: String?, users: List<String>): Color? =
    FestiveLogic.memberColorIndex(owner, users)?.let { MemberPalette[it] }

/**
 * Reads the global animator duration scale, with 1 as the default when the setting is absent; only
 * exactly 0 counts as reduced, so a scale of 0.5 still animates.
 */
fun animationsReduced(context: Context): Boolean =
    Settings.Global.getFloat(
        context.contentResolver,
        Settings.Global.ANIMATOR_DURATION_SCALE, 1f,
    ) == 0f

// ── Célébration ──────────────────────────────────────────────────────────────

/** Hôte invisible : bruitage + pluie de confettis + bandeau. Posé une fois. */
@Composable
fun BoxScope.CelebrationOverlay() {
    // message drives the banner: non-null shows it, null hides it.
    val context = LocalContext.current
    var message by remember { mutableStateOf<String?>(null) }
    // Counts confetti events; each new value becomes the key that rebuilds the pieces and restarts
    // the progress animation below.
    var burst by remember { mutableIntStateOf(0) }

    // Keyed on Unit, so one collector runs for as long as the overlay stays composed and is
    // cancelled when it leaves.
    LaunchedEffect(Unit) {
        // Chaque événement : (texte du bandeau, confettis ou non).
        Celebrations.flow.collect { event ->
            message = event.first
            // Incremented rather than toggled, so two confetti events in a row still yield
            // distinct keys, for example 1 then 2.
            if (event.second) burst += 1
            Celebrations.playSound(context)
        }
    }
    // A new text cancels and relaunches this effect, restarting the 2.8 s timer; setting the same
    // string again leaves the state unchanged, so the running timer is kept.
    LaunchedEffect(message) {
        if (message != null) {
            delay(2800)
            message = null
        }
    }

    // Confettis (Canvas bon marché, ~2,3 s).
    if (burst > 0) {
        // Recreated for each burst so every shower starts from progress 0.
        val progress = remember(burst) { Animatable(0f) }
        // 46 pieces; colours cycle through the 8-colour palette (piece 9 takes colour 1) and every
        // fourth piece (0, 4, 8…) is round, giving 12 circles. x is a fraction of the width, drift
        // lies within ±0.175, speed within 0.75–1.35 and spin within ±360°.
        val pieces = remember(burst) {
            List(46) { i ->
                Piece(
                    x = Random.nextFloat(),
                    drift = (Random.nextFloat() - 0.5f) * 0.35f,
                    speed = 0.75f + Random.nextFloat() * 0.6f,
                    spin = (Random.nextFloat() * 720f) - 360f,
                    color = MemberPalette[i % MemberPalette.size],
                    round = i % 4 == 0,
                )
            }
        }
        // Runs 0 to 1 linearly over 2300 ms; a new burst value cancels this run and starts one on
        // the fresh Animatable.
        LaunchedEffect(burst) {
            progress.animateTo(
                1f,
                tween(
                    durationMillis = 2300,
                    easing = LinearEasing,
                ),
            )
        }
        Canvas(Modifier.fillMaxSize()) {
            val t = progress.value
            // Once progress reaches 1 the canvas draws nothing, so the overlay stays empty until
            // the next burst.
            if (t >= 1f) return@Canvas
            pieces.forEach { piece ->
                // Avancement propre à chaque pièce, plafonné pour qu'elle sorte de l'écran.
                val fall = (progress.value * piece.speed * 1.4f).coerceAtMost(1.2f)
                // fall 0 puts the piece 20 px above the top, fall 1 puts it 20 px below the
                // bottom, and the 1.2 cap sits further below.
                val y = -20f + fall * (size.height + 40f)
                // Horizontal drift grows with the fall, so pieces can slide past either edge.
                val x = (piece.x + piece.drift * fall) * size.width
                // Each piece turns about its own centre, by an angle proportional to how far it
                // has fallen.
                withTransform({ rotate(piece.spin * fall, Offset(x, y)) }) {
                    if (piece.round) {
                        drawCircle(piece.color, 7f, Offset(x, y))
                    } else {
                        // A 12×18 px rectangle centred on (x, y).
                        drawRect(piece.color, Offset(x - 6f, y - 9f), Size(12f, 18f))
                    }
                }
            }
        }
    }
    // Bandeau de célébration.
    AnimatedVisibility(
        visible = message != null,
        modifier = Modifier
            .align(Alignment.BottomCenter)
            .padding(start = 24.dp, end = 24.dp, bottom = 110.dp),
        enter = fadeIn() + scaleIn(spring(dampingRatio = 0.5f)),
        exit = fadeOut(),
    ) {
        // During the fade-out message is already null, so orEmpty keeps the exiting content
        // drawable with empty text.
        Text(
            message.orEmpty(),
            modifier = Modifier
                .clip(RoundedCornerShape(50))
                .background(Brush.horizontalGradient(listOf(Color(0xFFFF6B3D), Color(0xFFFFC23D))))
                .padding(horizontal = 20.dp, vertical = 12.dp),
            color = Color(0xFF1A0F08),
            fontWeight = FontWeight.ExtraBold,
            textAlign = TextAlign.Center,
        )
    }
}

// ── Pochettes ────────────────────────────────────────────────────────────────

/** Face générée quand aucune pochette n'est téléchargeable. */
@Composable
fun GeneratedCover(vinyl: Vinyl, modifier: Modifier = Modifier) {
    // Falls back to the title when the artist is blank; the result is used as an HSV hue in
    // degrees.
    val hue = FestiveLogic.coverHue(vinyl.artist.ifBlank { vinyl.title })
    // The second stop shifts the hue by 40° and wraps at 360, e.g. 340 becomes 20, and it is
    // darker.
    Box(
        modifier
            .clip(RoundedCornerShape(6.dp))
            .background(
                Brush.linearGradient(
                    listOf(
                        Color.hsv(hue.toFloat(), 0.62f, 0.88f),
                        Color.hsv((hue + 40f) % 360f, 0.70f, 0.42f),
                    ),
                ),
            ),
        contentAlignment = Alignment.Center,
    ) {
        // First character of the trimmed artist; a blank artist yields an empty string and the
        // note symbol is shown instead.
        val initial = vinyl.artist.trim().take(1).uppercase()
        Text(
            initial.ifEmpty { "♪" },
            color = Color.White, fontSize = 24.sp, fontWeight = FontWeight.Black,
        )
    }
}

/** Vignette de pochette, avec la pastille du propriétaire. */
@Composable
fun Sleeve(vinyl: Vinyl, users: List<String>, modifier: Modifier = Modifier) {
    Box(modifier, contentAlignment = Alignment.TopStart) {
        // A null or blank coverUrl switches to the generated cover; otherwise the image is cropped
        // to fill the box.
        if (!vinyl.coverUrl.isNullOrBlank()) {
            AsyncImage(
                model = vinyl.coverUrl, contentDescription = "Pochette",
                modifier = Modifier.fillMaxSize().clip(RoundedCornerShape(6.dp)),
                contentScale = ContentScale.Crop,
            )
        } else {
            GeneratedCover(vinyl, Modifier.fillMaxSize())
        }
        // The dot is drawn only when memberColor returns a colour for this owner.
        memberColor(vinyl.owner, users)?.let { color ->
            Box(
                Modifier
                    .align(Alignment.BottomEnd)
                    .size(18.dp)
                    .rotate(-12f)
                    .clip(CircleShape)
                    .background(color),
                contentAlignment = Alignment.Center,
            ) {
                // The !! relies on memberColor yielding null whenever owner is null; a blank owner
                // gives an empty letter.
                Text(
                    vinyl.owner!!.trim().take(1).uppercase(),
                    color = Color(0xFF1A1220), fontSize = 10.sp, fontWeight = FontWeight.Black,
                )
            }
        }
    }
}

// ── Carte de salutation ──────────────────────────────────────────────────────

@Composable
fun GreetingCard(
    vinyls: List<Vinyl>,
    users: List<String>,
    me: String?,
    onOpen: (Vinyl) -> Unit,
) {
    // Nothing is composed for an empty collection.
    if (vinyls.isEmpty()) return
    // Graine qui ne change qu'à la demande (tirage stable pendant le scroll).
    var seed by remember { mutableIntStateOf(Random.nextInt(0, 10_000)) }
    // The hour is read on each recomposition; no timer refreshes the greeting on its own.
    val greeting = FestiveLogic.greeting(Calendar.getInstance().get(Calendar.HOUR_OF_DAY))
    // Status strings are compared exactly; records in any other status appear in neither count.
    val owned = vinyls.count { it.status == "POSSEDE" }
    val wanted = vinyls.count { it.status == "SOUHAITE" }
    // The pick depends on seed, so tapping the reroll button changes the seed and recomposes with
    // a new draw.
    val tonight = FestiveLogic.tonight(vinyls, seed)
    val latest = FestiveLogic.latest(vinyls)

    Card(
        Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 8.dp),
        shape = RoundedCornerShape(22.dp),
        colors = CardDefaults.cardColors(containerColor = Color.Transparent),
    ) {
        Column(
            Modifier
                .background(
                    Brush.linearGradient(
                        listOf(
                            Color(0x55FF6B3D), Color(0x40A78BFA), Color(0x332DD4BF),
                        ),
                    ),
                )
                .padding(16.dp),
            verticalArrangement = Arrangement.spacedBy(10.dp),
        ) {
            // Without a current user name, only the greeting and the note emoji are shown.
            Text(
                greeting + (me?.let { " $it" } ?: "") + " 🎶",
                fontWeight = FontWeight.Bold,
                style = MaterialTheme.typography.headlineSmall,
            )
            // Plural "s" only above 1, and the wish part only when wanted > 0; e.g. owned 3 and
            // wanted 1 give "3 disques dans le bac · 1 souhait en attente".
            Text(
                "$owned disque${if (owned > 1) "s" else ""} dans le bac" +
                    if (wanted > 0) " · $wanted souhait${if (wanted > 1) "s" else ""} en attente" else "",
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                style = MaterialTheme.typography.bodySmall,
            )
            // Only the evening pick gets the reroll button in its trailing slot.
            tonight?.let { pick ->
                GreetingTile(pick, users, "🎲 Ce soir sur la platine", onOpen) {
                    TextButton(onClick = { seed = Random.nextInt(0, 10_000) }) {
                        Text("↻", fontWeight = FontWeight.Black)
                    }
                }
            }
            // The latest arrival is hidden when it is the same record (same id) as the evening
            // pick, so one record never fills both tiles.
            latest?.takeIf { pick -> tonight == null || pick.id != tonight.id }?.let { pick ->
                GreetingTile(
                    pick, users,
                    "✨ Dernier arrivé" + (pick.owner?.let { " · $it" } ?: ""),
                    onOpen, content = {},
                )
            }
        }
    }
}

/**
 * Tappable row that shows a sleeve, an uppercased label, the title and the artist, and places the
 * caller's content at the trailing end; the whole row calls onOpen.
 */
@Composable
private fun GreetingTile(
    vinyl: Vinyl, users: List<String>, label: String,
    onOpen: (Vinyl) -> Unit, content: @Composable () -> Unit,
) {
    Row(
        Modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(14.dp))
            .background(MaterialTheme.colorScheme.surface.copy(alpha = 0.72f))
            .clickable { onOpen(vinyl) }
            .padding(10.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Sleeve(vinyl, users, Modifier.size(54.dp))
        // weight(1f) lets the text take the remaining width, with one-line ellipsis, so the
        // trailing content stays visible.
        Column(Modifier.padding(start = 12.dp).weight(1f)) {
            Text(
                label.uppercase(),
                color = MaterialTheme.colorScheme.tertiary,
                fontSize = 10.sp, fontWeight = FontWeight.ExtraBold,
                maxLines = 1, overflow = TextOverflow.Ellipsis,
            )
            Text(vinyl.title, fontWeight = FontWeight.Bold, maxLines = 1, overflow = TextOverflow.Ellipsis)
            Text(vinyl.artist, style = MaterialTheme.typography.bodySmall, maxLines = 1, overflow = TextOverflow.Ellipsis)
        }
        content()
    }
}

// ── Illustration d'en-tête (platine) ─────────────────────────────────────────

@Composable
fun TurntableIllustration(modifier: Modifier = Modifier) {
    val context = LocalContext.current
    // With animations reduced the disc stays at 0°.
    val turn = if (animationsReduced(context)) {
        0f
    } else {
        // One full turn every 3000 ms at constant speed, restarting at 0.
        rememberInfiniteTransition(label = "platine").animateFloat(
            0f, 360f,
            infiniteRepeatable(tween(3000, easing = LinearEasing), RepeatMode.Restart),
            label = "rotation",
        ).value
    }
    // The fixed 200×136 dp size is applied after the caller's modifier.
    Canvas(modifier.size(200.dp, 136.dp)) {
        // Socle
        drawRoundRect(
            Color(0xFF2E2539),
            topLeft = Offset(0f, size.height * 0.12f),
            size = Size(size.width, size.height * 0.88f),
            cornerRadius = CornerRadius(28f),
        )
        // Vinyle + étiquette
        val disc = Offset(size.width * 0.40f, size.height * 0.58f)
        // The disc radius is 36% of the canvas height, with its centre at 40% of the width and 58%
        // of the height.
        val radius = size.height * 0.36f
        // Only the disc, its label and the yellow mark rotate; the circles look the same at any
        // angle, so the mark is what makes the turning visible.
        withTransform({ rotate(turn, disc) }) {
            drawCircle(Color(0xFF111111), radius, disc)
            drawCircle(Color(0xFF2A2A2A), radius * 0.75f, disc, style = Stroke(3f))
            drawCircle(Color(0xFF2A2A2A), radius * 0.52f, disc, style = Stroke(3f))
            drawCircle(Color(0xFFFF6B3D), radius * 0.30f, disc)
            drawRect(
                Color(0xFFFFC23D),
                topLeft = Offset(disc.x - 2f, disc.y - radius * 0.30f),
                size = Size(4f, radius * 0.14f),
            )
        }
        // The spindle is drawn outside the rotation, on top of the disc.
        drawCircle(Color(0xFF15111C), 5f, disc)
        // Bras
        val armColor = Color(0xFFFFC23D)
        // The arm runs down at 82% of the width from 25% to 62% of the height, then angles toward
        // the disc; the pivot circle sits at 23%.
        val armX = size.width * 0.82f
        drawLine(armColor, Offset(armX, size.height * 0.25f), Offset(armX, size.height * 0.62f), strokeWidth = 9f)
        drawLine(armColor, Offset(armX, size.height * 0.62f), Offset(size.width * 0.62f, size.height * 0.74f), strokeWidth = 9f)
        drawCircle(Color(0xFF2DD4BF), 13f, Offset(armX, size.height * 0.23f))
    }
}

// ── Étagère de badges ────────────────────────────────────────────────────────

@OptIn(ExperimentalLayoutApi::class)
@Composable
fun BadgesSection(badges: List<BadgeState>) {
    Card(
        Modifier.fillMaxWidth(),
        shape = RoundedCornerShape(18.dp),
    ) {
        Column(Modifier.padding(16.dp), verticalArrangement = Arrangement.spacedBy(10.dp)) {
            Text("🏅 Badges de la famille", fontWeight = FontWeight.Bold, style = MaterialTheme.typography.titleMedium)
            FlowRow(
                horizontalArrangement = Arrangement.spacedBy(8.dp),
                verticalArrangement = Arrangement.spacedBy(8.dp),
            ) {
                // Unearned badges are drawn at 42% opacity on surfaceVariant, earned ones fully
                // opaque on primaryContainer.
                badges.forEach { badge ->
                    val alpha = if (badge.earned) 1f else 0.42f
                    // fillMaxWidth makes each badge fill the FlowRow's width, so the badges stack
                    // one per line.
                    Row(
                        Modifier
                            .alpha(alpha)
                            .fillMaxWidth()
                            .clip(RoundedCornerShape(14.dp))
                            .background(
                                if (badge.earned) MaterialTheme.colorScheme.primaryContainer
                                else MaterialTheme.colorScheme.surfaceVariant,
                            )
                            .padding(10.dp),
                        verticalAlignment = Alignment.CenterVertically,
                        horizontalArrangement = Arrangement.spacedBy(10.dp),
                    ) {
                        Row(verticalAlignment = Alignment.CenterVertically) {
                            Text(badge.icon, fontSize = 24.sp)
                            Column(Modifier.padding(start = 10.dp)) {
                                Text(badge.label, fontWeight = FontWeight.Bold)
                                Text(
                                    badge.hint,
                                    style = MaterialTheme.typography.labelSmall,
                                )
                            }
                        }
                        // The check mark appears only for earned badges.
                        if (badge.earned) {
                            Text("✓", color = MaterialTheme.colorScheme.primary, fontWeight = FontWeight.Black)
                        }
                    }
                }
            }
        }
    }
}

// ── Détection de nouveaux badges ─────────────────────────────────────────────

/** Mémorise les badges gagnés et célèbre un badge nouvellement gagné.
 *  N'agit que lorsque `loaded` est vrai. */
@Composable
fun BadgeWatcher(vinyls: List<Vinyl>, loaded: Boolean) {
    val context = LocalContext.current
    // Recomputed on every recomposition; as an effect key, it restarts the effect only when the
    // set of ids actually changes.
    val earned = FestiveLogic.badges(vinyls).filter { it.earned }.map { it.id }.toSet()
    LaunchedEffect(earned, loaded) {
        // Until the data has loaded, nothing is read or written, so the stored set is not replaced
        // by what an unloaded list yields.
        if (!loaded) return@LaunchedEffect
        val prefs = context.getSharedPreferences("festive", Context.MODE_PRIVATE)
        // Null when nothing has ever been stored; the result is copied into a new set before use.
        val seen = prefs.getStringSet("badges", null)?.toSet()
        // Stored before the comparison, so if the effect is cancelled during the delay below, the
        // badge already counts as seen on the next run.
        prefs.edit().putStringSet("badges", earned).apply()
        // newlyEarned gives at most one new id; null ends the effect with nothing to celebrate.
        val fresh = FestiveLogic.newlyEarned(seen, earned) ?: return@LaunchedEffect
        // Looked up again in the full badge list to get its icon and label.
        val badge = FestiveLogic.badges(vinyls).first { it.id == fresh }
        // Waits 700 ms before sending the banner text to Celebrations.celebrate.
        delay(700)
        Celebrations.celebrate("${badge.icon} Nouveau badge : ${badge.label} !")
    }
}
