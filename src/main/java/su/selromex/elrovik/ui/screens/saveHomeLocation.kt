package su.selromex.elrovik.ui.screens

import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CoroutineScope
import su.selromex.elrovik.data.Repo
import su.selromex.elrovik.model.LatLon
import su.selromex.elrovik.model.PresenceMode
import su.selromex.elrovik.model.PresenceUpdate

internal fun saveHomeLocation(
    repo: Repo,
    point: LatLon,
    onSaved: () -> Unit,
    onError: (String) -> Unit,
): suspend CoroutineScope.() -> Unit = {
    try {
        // The home location is kept even if the presence switch below fails.
        repo.setMe(repo.api.putHome(point))
        // Presence that was off switches to home once a home location exists
        if (repo.me.value?.presence?.mode == PresenceMode.OFF) {
            repo.setMe(repo.api.putPresence(PresenceUpdate(PresenceMode.HOME)))
        }
        // Called only after every server call succeeded.
        onSaved()
    } catch (cancelled: CancellationException) {
        throw cancelled
    } catch (error: Throwable) {
        // Any other failure from either call lands here. A null message becomes an empty string.
        onError(error.message.orEmpty())
    }
}
