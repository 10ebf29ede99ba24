package su.selromex.elrovik.ui.theme

// Lowercase names the screens import for Theme.kt's colours.
val muted = Muted
val primary = Primary
val success = Success
val warning = Warning
val danger = Danger
