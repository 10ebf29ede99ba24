/*
 * Each lambda renders one Text whose content comes from Strings.get by key, so the string is
 * looked up when the lambda is composed. All but assistantPlaceholderLabel take RowScope as
 * receiver, so they fit RowScope.() -> Unit slots such as Material3 button content.
 */
package su.selromex.elrovik.ui.screens

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

import su.selromex.elrovik.ui.strings.Strings

val myCallLabel: @Composable RowScope.() -> Unit = { Text(Strings.get("my.call")) }
val myTelegramLabel: @Composable RowScope.() -> Unit = { Text(Strings.get("my.telegram")) }
val myVkLabel: @Composable RowScope.() -> Unit = { Text(Strings.get("my.vk")) }
val myUnchooseLabel: @Composable RowScope.() -> Unit = { Text(Strings.get("my.unchoose")) }
val myChooseLabel: @Composable RowScope.() -> Unit = { Text(Strings.get("my.choose")) }
val myCall112Label: @Composable RowScope.() -> Unit = { Text(Strings.get("my.call112")) }
val myChecklistsLabel: @Composable RowScope.() -> Unit = { Text(Strings.get("profile.checklists")) }
/**
 * It has no receiver, so it fits slots typed () -> Unit rather than row content.
 */
val assistantPlaceholderLabel: @Composable () -> Unit = { Text(Strings.get("my.assistant.placeholder")) }
/**
 * The fixed glyph is not looked up, so it is the same in every language.
 */
val arrowLabel: @Composable RowScope.() -> Unit = { Text("→") }
val myCancelLabel: @Composable RowScope.() -> Unit = { Text(Strings.get("my.cancel")) }
