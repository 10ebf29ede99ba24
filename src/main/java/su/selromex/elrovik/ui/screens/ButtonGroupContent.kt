package su.selromex.elrovik.ui.screens

import androidx.compose.foundation.layout.FlowRowScope
import androidx.compose.material3.Button
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.navigation.NavHostController
import kotlinx.coroutines.CoroutineScope
import su.selromex.elrovik.data.Repo
import su.selromex.elrovik.model.ChatMessage

/**
 * Draws one button per action of a message; all buttons share one busy flag.
 */
private class ButtonGroupContent(
    private val message: ChatMessage,
    private val nav: NavHostController,
    private val scope: CoroutineScope,
    private val repo: Repo,
    private val messages: MutableState<List<ChatMessage>>,
    private val busy: MutableState<Boolean>,
    private val error: MutableState<String>,
) : @Composable FlowRowScope.() -> Unit {
    @Composable
    override fun invoke(flowRowScope: FlowRowScope) {
        // Buttons follow the order of message.actions; an empty list draws nothing.
        for (action in message.actions) {
            // "create" actions get a filled button, all others an outlined one
            if (action.kind == "create") {
                Button(
                    onClick = {
                        onAction(nav, repo, messages, scope, busy, error, action)
                    },
                    enabled = !busy.value,
                ) {
                    Text(text = action.label)
                }
            } else {
                OutlinedButton(
                    onClick = {
                        onAction(nav, repo, messages, scope, busy, error, action)
                    },
                    enabled = !busy.value,
                ) {
                    Text(text = action.label)
                }
            }
        }
    }
}
