package su.selromex.elrovik.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedIconButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.semantics.stateDescription
import androidx.compose.ui.unit.dp
import androidx.navigation.NavHostController
import kotlinx.coroutines.CoroutineScope
import su.selromex.elrovik.data.Repo
import su.selromex.elrovik.model.ChatMessage
import su.selromex.elrovik.ui.components.ButtonGroup

/**
 * Renders the entry at a given index of items as a chat bubble; the live message list is read
 * separately to find the latest message.
 */
private class ChatMessageItem(
    private val items: List<ChatMessage>,
    private val messages: MutableState<List<ChatMessage>>,
    private val nav: NavHostController,
    private val scope: CoroutineScope,
    private val repo: Repo,
    private val busy: MutableState<Boolean>,
    private val error: MutableState<String?>,
) {
    @Composable
    operator fun invoke(itemScope: LazyItemScope, index: Int) {
        // The index must lie within items, or this throws IndexOutOfBoundsException.
        val msg = items[index]
        // Only the exact, case-sensitive role "user" counts as the user; every other role is drawn
        // on the start side.
        val isUser = msg.role == "user"
        Column(
            Modifier.fillMaxWidth(),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = if (isUser) Alignment.End else Alignment.Start,
        ) {
            val bubbleColor =
                if (isUser) MaterialTheme.colorScheme.secondaryContainer
                else MaterialTheme.colorScheme.surfaceVariant
            // Background comes before padding so the colored shape covers the padding too. Bubble
            // width is capped at 320dp.
            Text(
                msg.content,
                modifier = Modifier
                    .widthIn(max = 320.dp)
                    .background(bubbleColor, RoundedCornerShape(14.dp))
                    .padding(horizontal = 12.dp, vertical = 8.dp),
            )

            // Action buttons are shown only under the latest non-user message.
            if (!isUser && msg.actions.isNotEmpty() && msg == messages.value.last()) {
                ButtonGroup(Modifier.padding(top = 6.dp)) {
                    msg.actions.forEach { action ->
                        OutlinedIconButton(
                            onClick = { runAction(action, nav, scope, repo, messages, busy, error) },
                            modifier = Modifier.semantics {
                                // Screen readers get the same label as the icon's
                                // contentDescription.
                                stateDescription = actionLabel(action)
                            },
                        ) {
                            Icon(
                                imageVector = actionIcon(action),
                                contentDescription = actionLabel(action),
                            )
                        }
                    }
                }
            }
        }
    }
}
