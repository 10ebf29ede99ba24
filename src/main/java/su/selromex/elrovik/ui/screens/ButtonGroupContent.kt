/*
 * Renders a message's actions as buttons in a FlowRow, which wraps them across lines, and hands
 * each clicked action back through onAction; as a FlowRowScope extension it must be called inside
 * FlowRow content.
 */
package su.selromex.elrovik.ui.screens

import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRowScope
import androidx.compose.material3.Button
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import su.selromex.elrovik.model.ChatAction
import su.selromex.elrovik.model.ChatActions
import su.selromex.elrovik.model.ChatMessage

/**
 * Draws one button per action of a message.
 */
@OptIn(ExperimentalLayoutApi::class)
@Composable
internal fun FlowRowScope.ButtonGroupContent(
    message: ChatMessage,
    onAction: (ChatAction) -> Unit,
) {
    // Buttons appear in list order, and an empty actions list draws nothing.
    for (action in message.actions) {
        // "create" actions get a filled button, all others an outlined one
        if (action.kind == ChatActions.CREATE) {
            // Both branches pass the same action to onAction, so only the styling differs.
            Button(
                onClick = {
                    onAction(action)
                },
            ) {
                Text(text = action.label)
            }
        } else {
            OutlinedButton(
                onClick = {
                    onAction(action)
                },
            ) {
                Text(text = action.label)
            }
        }
    }
}
