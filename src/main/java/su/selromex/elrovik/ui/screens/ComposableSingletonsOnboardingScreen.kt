/*
 * Holds one RowScope slot lambda that renders the text Strings.get returns for key login.privacy.
 */
package su.selromex.elrovik.ui.screens

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

import su.selromex.elrovik.ui.strings.Strings

val privacyLabel: @Composable RowScope.() -> Unit = { Text(Strings.get("login.privacy")) }
