package su.selromex.elrovik.ui.screens

import su.selromex.elrovik.data.Repo
import su.selromex.elrovik.model.LatLon
import su.selromex.elrovik.model.PresenceMode
import su.selromex.elrovik.model.PresenceUpdate

/**
 * Presence goes out in HOME mode with only homeLat and homeLon set; every other field is null.
 */
internal suspend fun sendPresence(repo: Repo, point: LatLon, onDone: () -> Unit) {
    repo.setMe(repo.api.putPresence(
        PresenceUpdate(
            PresenceMode.HOME,
            null,
            null,
            null,
            null,
            point.lat,
            point.lon,
        ),
    ))
    // Runs only after the server's reply is stored; if the call throws, onDone is skipped.
    onDone()
}
