/*
 * Lays out one chat message in a full-width column, with user messages aligned to the end and all
 * others to the start, inside a bubble capped at 320 dp. Buttons appear only when three checks all
 * pass, and the latest flag defaults to true when callers omit it.
 */
package su.selromex.elrovik.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import su.selromex.elrovik.model.ChatAction
import su.selromex.elrovik.model.ChatMessage
import su.selromex.elrovik.ui.components.ButtonGroup

/**
 * Renders one message as a chat bubble; the latest non-user message gets its actions as buttons.
 */
@OptIn(ExperimentalLayoutApi::class)
@Composable
fun ChatMessageItem(message: ChatMessage, onAction: (ChatAction) -> Unit, latest: Boolean = true) {
    // Only the exact, case-sensitive role "user" counts as the user; any other role value is drawn
    // as a non-user message.
    val isUser = message.role == "user"
    // fillMaxWidth gives the column the whole row, so horizontal alignment can move the bubble to
    // either side.
    Column(
        Modifier.fillMaxWidth(),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = if (isUser) Alignment.End else Alignment.Start,
    ) {
        // Colour uses the same isUser split as alignment.
        val bubbleColor =
            if (isUser) MaterialTheme.colorScheme.secondaryContainer
            else MaterialTheme.colorScheme.surfaceVariant
        // The width cap comes before the padding in the modifier chain, so the 320 dp limit
        // includes it, leaving the text itself at most 320 - 2 × 12 = 296 dp.
        Text(
            message.content,
            modifier = Modifier
                .widthIn(max = 320.dp)
                .background(bubbleColor, RoundedCornerShape(14.dp))
                .padding(horizontal = 12.dp, vertical = 8.dp),
        )

        // Action buttons are shown only under the latest non-user message.
        if (!isUser && message.actions.isNotEmpty() && latest) {
            ButtonGroup(Modifier.padding(top = 6.dp)) {
                // Gets the whole message and the caller's onAction callback as they are.
                ButtonGroupContent(message, onAction)
            }
        }
    }
}
