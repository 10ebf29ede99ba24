/*
 * Shared composable lambdas for the vehicles screen, each with a RowScope receiver for row-scoped
 * slots and text from Strings.get.
 */
package su.selromex.elrovik.ui.screens

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

import su.selromex.elrovik.ui.strings.Strings

internal object ComposableSingletonsVehiclesScreen {

    @JvmField
    val makeCurrentButtonContent: @Composable RowScope.() -> Unit = {
        Text(Strings.get("vehicles.makeCurrent"))
    }

    /**
     * The error color is read from MaterialTheme at composition, so it follows the active theme.
     */
    @JvmField
    val deleteVehicleButtonContent: @Composable RowScope.() -> Unit = {
        Text(Strings.get("vehicles.delete"), color = MaterialTheme.colorScheme.error)
    }
}
