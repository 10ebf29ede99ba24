/*
 * Presence-control labels as Row content: each lambda renders one text looked up by key through
 * Strings.get at composition, and the RowScope receiver limits them to slots that compose inside a
 * Row.
 */
package su.selromex.elrovik.ui.screens

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import su.selromex.elrovik.ui.strings.Strings

internal val presenceStreamOn: @Composable RowScope.() -> Unit = {
    Text(Strings.get("presence.stream.on"))
}

internal val presenceHereApply: @Composable RowScope.() -> Unit = {
    Text(Strings.get("presence.here.apply"))
}

internal val presenceHerePick: @Composable RowScope.() -> Unit = {
    Text(Strings.get("presence.here.pick"))
}

internal val presenceOff: @Composable RowScope.() -> Unit = {
    Text(Strings.get("presence.off"))
}
