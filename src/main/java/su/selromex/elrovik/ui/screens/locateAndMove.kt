/*
 * Returns a suspend action that gets a location fix and moves the map there, or sets error to the
 * localized denial text when no fix comes back. Without a moveTo handler, nothing moves.
 */
package su.selromex.elrovik.ui.screens

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import su.selromex.elrovik.data.Repo
import su.selromex.elrovik.ui.components.MapController
import su.selromex.elrovik.ui.strings.Strings

internal fun locateAndMove(
    repo: Repo,
    controller: MapController,
    error: MutableState<String?>,
): suspend CoroutineScope.() -> Unit = {
    val location = repo.locate()
    if (location == null) error.value = Strings.get("map.locationDenied")
    else controller.moveTo?.invoke(location)
}
