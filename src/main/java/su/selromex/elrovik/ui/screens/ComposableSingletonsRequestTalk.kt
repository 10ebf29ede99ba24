/*
 * Keeps shared composable lambdas for the request talk screen: the text entries read Strings.get
 * when composed, the icon draws TablerIcon by name, and the RowScope receiver fits row-scoped
 * slots.
 */
package su.selromex.elrovik.ui.screens

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

import su.selromex.elrovik.ui.components.TablerIcon
import su.selromex.elrovik.ui.strings.Strings

internal object ComposableSingletonsRequestTalk {

    @JvmField
    val messagePlaceholder: @Composable () -> Unit = {
        Text(Strings.get("talk.placeholder"))
    }

    @JvmField
    val sendIcon: @Composable () -> Unit = {
        TablerIcon("send")
    }

    @JvmField
    val reportButtonContent: @Composable RowScope.() -> Unit = {
        Text(Strings.get("talk.report"))
    }
}
