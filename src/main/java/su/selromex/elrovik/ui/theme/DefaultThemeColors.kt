package su.selromex.elrovik.ui.theme

/**
 * Цвета темы по умолчанию в формате `#RRGGBB`.
 *
 * Режим светлая/тёмная берётся только из настроек телефона (см. `isSystemInDarkTheme()` в Theme.kt).
 */
object DefaultThemeColors {

    // ── Light ───────────────────────────────────────────────────────────────────
    const val primary = "#D84315"     // глубокий оранжевый
    /**
     * Every value here must be "#" followed by six hex digits: hex() in Theme.kt reads the rest as
     * one hex number, so other text either throws or gives a wrong colour.
     */
    const val onPrimary = "#FFFFFF"   // контрастный текст на primary
    const val secondary = "#1565C0"   // синий
    const val onSecondary = "#FFFFFF" // контрастный текст на secondary
    const val background = "#F3F3F4"
    const val surface = "#FFFFFF"
    const val surface2 = "#F0F0F2"
    /**
     * Also used as onBackground in the light scheme.
     */
    const val onSurface = "#17181A"
    const val muted = "#75777C"
    const val outline = "#EBEBED"

    // Статусные цвета.
    const val success = "#2E7D32"
    const val warning = "#F9A825"
    const val danger = "#C62828"

    // ── Dark ────────────────────────────────────────────────────────────────────
    const val darkPrimary = "#F0592A"
    const val darkSecondary = "#5B9BEA"
    const val darkSuccess = "#4CAF6A"
    const val darkBackground = "#12161C"
    const val darkSurface = "#1C222A"
    const val darkSurface2 = "#262D37"
    /**
     * Also used as onBackground in the dark scheme.
     */
    const val darkOnSurface = "#EEF1F5"
    const val darkMuted = "#8C96A5"
    const val darkOutline = "#2A313B"
    /**
     * A new constant also needs its own entry in `all` below, because that map is written out by
     * hand.
     */
    const val darkDanger = "#EF5350"

    /** Полный набор цветов по их именам, в порядке объявления. */
    val all: Map<String, String> = linkedMapOf(
        "primary" to primary,
        "onPrimary" to onPrimary,
        "secondary" to secondary,
        "onSecondary" to onSecondary,
        "background" to background,
        "surface" to surface,
        "surface2" to surface2,
        "onSurface" to onSurface,
        "muted" to muted,
        "outline" to outline,
        "success" to success,
        "warning" to warning,
        "danger" to danger,
        "darkPrimary" to darkPrimary,
        "darkSecondary" to darkSecondary,
        "darkSuccess" to darkSuccess,
        "darkBackground" to darkBackground,
        "darkSurface" to darkSurface,
        "darkSurface2" to darkSurface2,
        "darkOnSurface" to darkOnSurface,
        "darkMuted" to darkMuted,
        "darkOutline" to darkOutline,
        "darkDanger" to darkDanger,
    )
}
