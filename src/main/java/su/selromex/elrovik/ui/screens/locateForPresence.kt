/*
 * Returns a suspend action that gets a location fix and passes it to updatePresence as a STREAM
 * update carrying the current interval. When no fix comes back, it reports the localized denial
 * text through onError instead.
 */
package su.selromex.elrovik.ui.screens

import androidx.compose.runtime.MutableIntState
import kotlinx.coroutines.CoroutineScope
import su.selromex.elrovik.data.Repo
import su.selromex.elrovik.model.PresenceMode
import su.selromex.elrovik.model.PresenceUpdate
import su.selromex.elrovik.platform.PlatformServices
import su.selromex.elrovik.ui.strings.Strings

/**
 * The interval is read only when the action runs, so a change made between building the action and
 * running it is still sent.
 */
internal fun locateForPresence(
    repo: Repo,
    onError: (String) -> Unit,
    interval: MutableIntState,
    scope: CoroutineScope,
    platform: PlatformServices,
    onSaved: () -> Unit,
): suspend CoroutineScope.() -> Unit = {
    val location = repo.locate()
    if (location == null) onError(Strings.get("map.locationDenied"))
    else updatePresence(
        scope, platform, repo, onSaved, interval, onError,
        PresenceUpdate(PresenceMode.STREAM, location.lat, location.lon, null, interval.intValue),
        true,
    )
}
