/*
 * Returns a suspend action that loads nearby map data around the best available point into nearby,
 * stores a load failure's message in error, and then recentres the map.
 */
package su.selromex.elrovik.ui.screens

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import kotlinx.coroutines.CoroutineScope
import su.selromex.elrovik.data.Repo
import su.selromex.elrovik.model.LatLon
import su.selromex.elrovik.model.MapNearby
import su.selromex.elrovik.ui.components.MapController

/**
 * The map moves to repo.position, not to the point the data was loaded around. It still moves
 * after a failed load, because the failure is caught first.
 */
internal fun reloadAndMove(
    repo: Repo,
    position: State<LatLon?>,
    nearby: MutableState<MapNearby?>,
    error: MutableState<String?>,
    controller: MapController,
): suspend CoroutineScope.() -> Unit = {
    // Loads around a fresh fix, falling back like the map screen's load(true).
    val point = repo.locate() ?: position.value ?: DEFAULT_CENTER
    runCatching { nearby.value = repo.api.mapNearby(point.lat, point.lon) }.onFailure { error.value = it.message }
    repo.position.value?.let { controller.moveTo?.invoke(it) }
}
