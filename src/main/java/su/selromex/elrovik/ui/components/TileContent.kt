/*
 * Draws the inside of one selectable tile: an optional icon looked up by the tile's code, then its
 * title, stacked top-left inside 12 dp padding. The icon is tinted with the theme's primary color
 * when the tile is on and with muted otherwise. TilesItem creates one of these per grid cell and
 * runs Content inside its card.
 */
package su.selromex.elrovik.ui.components

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import su.selromex.elrovik.ui.theme.muted

internal class TileContent(
    private val icons: Map<String, String>,
    private val code: String,
    private val title: String,
    private val on: Boolean,
) {
    @Composable
    fun ColumnScope.Content() {
        Column(Modifier.padding(12.dp), verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
            val icon = icons[code]
            // A code with no entry in icons shows only the title, with no space kept for the icon.
            if (icon != null) {
                TablerIcon(
                    icon,
                    Modifier
                        .padding(bottom = 6.dp)
                        .size(24.dp),
                    if (on) MaterialTheme.colorScheme.primary else muted,
                )
            }
            Text(title, style = MaterialTheme.typography.bodyMedium)
        }
    }
}
