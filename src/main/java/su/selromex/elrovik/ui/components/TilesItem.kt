/*
 * Draws one cell of a lazy grid of selectable tiles. The pair at the index gives a code and a
 * title, and the tile is on when its code is in selected. A click sends the code to onToggle.
 * Because the tile's look comes only from selected, the caller must pass an updated set to show
 * the change.
 */
package su.selromex.elrovik.ui.components

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.lazy.grid.LazyGridItemScope
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedCard
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

class TilesItem(
    private val items: List<Pair<String, String>>,
    private val selected: Set<String>,
    private val onToggle: (String) -> Unit,
    private val icons: Map<String, String>,
) {
    @Composable
    fun LazyGridItemScope.Item(index: Int) {
        val (code, title) = items[index]
        val on = code in selected
        // The remembered callback stays the same object across recompositions until onToggle or
        // code changes.
        OutlinedCard(
            onClick = remember(onToggle, code) { TileToggleCallback(onToggle, code) },
            Modifier.heightIn(min = 74.dp),
            colors = CardDefaults.outlinedCardColors(
                containerColor = if (on) MaterialTheme.colorScheme.primary.copy(alpha = 0.1f)
                else MaterialTheme.colorScheme.surface,
            ),
            border = BorderStroke(
                2.dp,
                if (on) MaterialTheme.colorScheme.primary else MaterialTheme.colorScheme.outline,
            ),
        ) {
            TileContent(icons, code, title, on).run { Content() }
        }
    }
}
