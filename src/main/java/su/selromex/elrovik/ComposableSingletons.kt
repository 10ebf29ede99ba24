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

// Composable lambdas of the app: the reusable tab icons and labels and the retry label (the root
// content with navigation is AppContent in App.kt).

internal object ComposableSingletons {

    internal val `lambda$-996634542`: @Composable () -> Unit = {
        TablerIcon("map-2")
      }
    internal val `lambda$-959639339`: @Composable () -> Unit = {
        Text(Strings.get("map.title"))
      }
    internal val `lambda$-314341823`: @Composable BoxScope.() -> Unit = {
        TablerIcon("inbox")
      }
    internal val `lambda$404174142`: @Composable () -> Unit = {
        Text(Strings.get("helper.inbox"))
      }
    internal val `lambda$1633276186`: @Composable () -> Unit = {
        TablerIcon("car")
      }
    internal val `lambda$-1469039395`: @Composable () -> Unit = {
        Text(Strings.get("vehicles.title"))
      }
    internal val `lambda$-239937351`: @Composable () -> Unit = {
        TablerIcon("user")
      }
    internal val `lambda$952714364`: @Composable () -> Unit = {
        Text(Strings.get("profile.title"))
      }
    internal val `lambda$-118004387`: @Composable AnimatedContentScope.(NavBackStackEntry) -> Unit = {
        ChecklistsScreen()
      }
    internal val `lambda$-1182971618`: @Composable AnimatedContentScope.(NavBackStackEntry) -> Unit = {
        ProsScreen()
      }
    internal val `lambda$590099504`: @Composable RowScope.() -> Unit = {
        Text(Strings.get("common.retry"))
      }
}
