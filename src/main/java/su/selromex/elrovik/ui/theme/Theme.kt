/*
 * Converts the `#RRGGBB` strings of DefaultThemeColors into Compose colors and wraps content in a
 * Material 3 theme. hex strips `#`, parses base 16 and ORs in full alpha, so `#D84315` becomes
 * 0xFFD84315. ElroVikTheme picks the dark or light set from the system setting and hands the
 * scheme to MaterialTheme.
 */
package su.selromex.elrovik.ui.theme

import androidx.compose.foundation.isSystemInDarkTheme
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.darkColorScheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color

// Разбирает `#RRGGBB` в непрозрачный цвет.
private fun hex(s: String): Color = Color(s.removePrefix("#").toLong(16) or 0xFF000000L)

/**
 * These hold light values only, so code using them directly ignores dark mode; the light scheme
 * reuses Primary and Secondary.
 */
val Primary = hex(DefaultThemeColors.primary)
val Secondary = hex(DefaultThemeColors.secondary)
val Success = hex(DefaultThemeColors.success)
val Warning = hex(DefaultThemeColors.warning)
val Danger = hex(DefaultThemeColors.danger)
val Muted = hex(DefaultThemeColors.muted)

// Светлая/тёмная — только из настроек телефона.
@Composable
fun ElroVikTheme(content: @Composable () -> Unit) {
    val dark = isSystemInDarkTheme()

    // Only the listed roles are set; the rest keep the defaults of darkColorScheme or
    // lightColorScheme.
    val scheme = if (dark) {
        // onPrimary and onSecondary come from the light set, since no dark variants exist;
        // onBackground reuses darkOnSurface.
        darkColorScheme(
            primary = hex(DefaultThemeColors.darkPrimary),
            onPrimary = hex(DefaultThemeColors.onPrimary),
            secondary = hex(DefaultThemeColors.darkSecondary),
            onSecondary = hex(DefaultThemeColors.onSecondary),

            background = hex(DefaultThemeColors.darkBackground),
            onBackground = hex(DefaultThemeColors.darkOnSurface),

            surface = hex(DefaultThemeColors.darkSurface),
            onSurface = hex(DefaultThemeColors.darkOnSurface),

            outline = hex(DefaultThemeColors.darkOutline),
        )
    } else {
        lightColorScheme(
            primary = Primary,
            onPrimary = hex(DefaultThemeColors.onPrimary),
            secondary = Secondary,
            onSecondary = hex(DefaultThemeColors.onSecondary),

            background = hex(DefaultThemeColors.background),
            onBackground = hex(DefaultThemeColors.onSurface),

            surface = hex(DefaultThemeColors.surface),
            onSurface = hex(DefaultThemeColors.onSurface),

            outline = hex(DefaultThemeColors.outline),
        )
    }

    MaterialTheme(colorScheme = scheme, content = content)
}
