/*
 * Renders one fixed-width, rounded tile per badge inside a FlowRow, which wraps the tiles onto new
 * lines as space runs out. Each tile stacks an icon, a label and a status line. The earned flag
 * sets the tile's tint, the icon's opacity, the label's color and whether progress or "Obtenu !"
 * is shown.
 */
package com.solvavex.collection.ui.festive

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRowScope
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/** Content lambda for the badges FlowRow in [BadgesSection]. */
@OptIn(ExperimentalLayoutApi::class)
internal class BadgesFlowRowContent(private val badges: List<BadgeState>) {
    /**
     * As a FlowRowScope extension, this can only be called inside a FlowRow's content. Tiles
     * follow list order, and an empty list renders nothing.
     */
    @Composable
    fun FlowRowScope.Content() {
        badges.forEach { b ->
            Column(
                modifier = Modifier
                    .width(98.dp)
                    .clip(RoundedCornerShape(14.dp))
                    .background(
                        if (b.earned) Color(0x33FFC23D)
                        else MaterialTheme.colorScheme.surfaceVariant.copy(alpha = 0.5f)
                    )
                    .padding(8.dp),
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.CenterHorizontally
            ) {
                // Unearned icons are faded to 30% but keep their space, so tiles stay aligned.
                Text(b.icon, fontSize = 26.sp,
                    modifier = Modifier.padding(bottom = 2.dp).alpha(if (b.earned) 1f else 0.3f))
                // Labels are capped at two centered lines, and unearned ones use a faded variant
                // color.
                Text(b.label, fontSize = 11.sp, fontWeight = FontWeight.Bold,
                    color = if (b.earned) MaterialTheme.colorScheme.onSurface
                    else MaterialTheme.colorScheme.onSurfaceVariant.copy(alpha = 0.6f),
                    textAlign = TextAlign.Center, lineHeight = 13.sp, maxLines = 2)
                // Progress is clamped with minOf, so value 12 and goal 10 show "10 / 10", while
                // value 3 shows "3 / 10".
                Text(
                    if (b.earned) "Obtenu !" else "${minOf(b.value, b.goal)} / ${b.goal}",
                    fontSize = 10.sp, color = MaterialTheme.colorScheme.onSurfaceVariant
                )
            }
        }
    }
}
