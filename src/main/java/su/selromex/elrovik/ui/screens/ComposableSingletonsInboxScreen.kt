/*
 * Two lazy-list item composables: a headline-styled inbox title and an empty-state message in the
 * muted color; their LazyItemScope receiver means they run only inside a lazy list's item block.
 */
package su.selromex.elrovik.ui.screens

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import su.selromex.elrovik.ui.strings.Strings
import su.selromex.elrovik.ui.theme.muted

internal val inboxTitle: @Composable LazyItemScope.() -> Unit = {
  Text(
    text = Strings.get("helper.inbox"),
    style = MaterialTheme.typography.headlineSmall
  )
}

internal val inboxEmpty: @Composable LazyItemScope.() -> Unit = {
  Text(
    text = Strings.get("helper.inboxEmpty"),
    color = muted
  )
}
