/*
 * Keeps the app's fixed Compose lambdas as vals of one object, so each lambda is built once and
 * every caller shares the same instance across recompositions. Tab icons draw a TablerIcon by
 * name, and labels read their text from Strings.get by key when composed.
 */
package su.selromex.elrovik

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import su.selromex.elrovik.ui.components.TablerIcon
import su.selromex.elrovik.ui.screens.ChecklistsScreen
import su.selromex.elrovik.ui.screens.ProsScreen
import su.selromex.elrovik.ui.strings.Strings

// Composable lambdas of the app: tab icons and labels, the checklists and pros destinations and
// the retry label that Offline in App.kt uses (the root content with navigation is AppContent).

internal object ComposableSingletons {

    internal val mapTabIcon: @Composable () -> Unit = {
        TablerIcon("map-2")
      }
    internal val mapTabLabel: @Composable () -> Unit = {
        Text(Strings.get("map.title"))
      }
    /**
     * Unlike the other tab icons, this one takes a BoxScope receiver, so it fits only slots whose
     * content is typed as BoxScope.
     */
    internal val inboxTabIcon: @Composable BoxScope.() -> Unit = {
        TablerIcon("inbox")
      }
    internal val inboxTabLabel: @Composable () -> Unit = {
        Text(Strings.get("helper.inbox"))
      }
    internal val vehiclesTabIcon: @Composable () -> Unit = {
        TablerIcon("car")
      }
    internal val vehiclesTabLabel: @Composable () -> Unit = {
        Text(Strings.get("vehicles.title"))
      }
    internal val profileTabIcon: @Composable () -> Unit = {
        TablerIcon("user")
      }
    internal val profileTabLabel: @Composable () -> Unit = {
        Text(Strings.get("profile.title"))
      }
    /**
     * The NavBackStackEntry argument is ignored here and in prosDestination, so neither screen
     * receives route arguments.
     */
    internal val checklistsDestination: @Composable AnimatedContentScope.(NavBackStackEntry) -> Unit = {
        ChecklistsScreen()
      }
    internal val prosDestination: @Composable AnimatedContentScope.(NavBackStackEntry) -> Unit = {
        ProsScreen()
      }
    /**
     * The RowScope receiver matches the content slot of a Material3 Button.
     */
    internal val retryLabel: @Composable RowScope.() -> Unit = {
        Text(Strings.get("common.retry"))
      }
}
