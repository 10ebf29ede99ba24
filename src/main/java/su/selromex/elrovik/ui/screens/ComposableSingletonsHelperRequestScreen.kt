/*
 * Holds single top-level composable lambdas, each drawing one label fetched by key from
 * Strings.get at composition, so screens can pass them as slot content instead of rebuilding a
 * lambda per recomposition.
 */
package su.selromex.elrovik.ui.screens

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import su.selromex.elrovik.ui.strings.Strings

internal val helperComment: @Composable () -> Unit = {
    Text(Strings.get("helper.comment"))
}

internal val myCall: @Composable RowScope.() -> Unit = {
    Text(Strings.get("my.call"))
}

internal val myTelegram: @Composable RowScope.() -> Unit = {
    Text(Strings.get("my.telegram"))
}

internal val helperRoute: @Composable RowScope.() -> Unit = {
    Text(Strings.get("helper.route"))
}

internal val helperEnterCode: @Composable () -> Unit = {
    Text(Strings.get("helper.enterCode"))
}

/**
 * The camera emoji sits outside the lookup, so the translated text never has to carry it.
 */
internal val photoBefore: @Composable RowScope.() -> Unit = {
    Text("📷 ${Strings.get("helper.photoBefore")}")
}

internal val photoAfter: @Composable RowScope.() -> Unit = {
    Text("📷 ${Strings.get("helper.photoAfter")}")
}
