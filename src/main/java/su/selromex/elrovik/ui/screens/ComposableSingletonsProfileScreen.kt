/*
 * Holds composable lambdas for the profile screen, each created once in this object and reused so
 * callers pass the same instance into slots rather than building a new lambda per call. Text
 * entries read Strings.get when composed; those with a RowScope receiver fit row-scoped slots.
 */
package su.selromex.elrovik.ui.screens

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.unit.sp

import su.selromex.elrovik.ui.strings.Strings

internal object ComposableSingletonsProfileScreen {

    @JvmField
    val deleteAvatarButtonContent: @Composable RowScope.() -> Unit = {
        Text(Strings.get("profile.avatar.delete"))
    }

    @JvmField
    val nameLabel: @Composable () -> Unit = {
        Text(Strings.get("profile.name"))
    }

    @JvmField
    val phoneLabel: @Composable () -> Unit = {
        Text(Strings.get("profile.phone"))
    }

    @JvmField
    val enableTelegramButtonContent: @Composable RowScope.() -> Unit = {
        Text(Strings.get("profile.enableTelegram"))
    }

    @JvmField
    val enablePushButtonContent: @Composable RowScope.() -> Unit = {
        Text(Strings.get("profile.push.enable"))
    }

    @JvmField
    val deleteProfileButtonContent: @Composable RowScope.() -> Unit = {
        Text(Strings.get("profile.delete"), color = MaterialTheme.colorScheme.error)
    }

    /**
     * Shows a literal string rather than a Strings key, sized at 24 sp.
     */
    @JvmField
    val saveIcon: @Composable () -> Unit = {
        Text("\uD83D\uDCBE", fontSize = 24.sp)
    }
}
