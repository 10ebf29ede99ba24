package su.selromex.elrovik.ui.screens

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.datetime.Instant
import su.selromex.elrovik.data.Repo
import su.selromex.elrovik.model.AiMessage
import su.selromex.elrovik.model.LatLon
import su.selromex.elrovik.model.RequestDto

private fun MyRequestScreenLambda3(state: MutableState<RequestDto?>): RequestDto? = state.value
private fun MyRequestScreenLambda6(state: MutableState<List<AiMessage>>): List<AiMessage> = state.value
private fun MyRequestScreenLambda9(state: MutableState<List<LatLon>>): List<LatLon> = state.value
private fun MyRequestScreenLambda12(state: MutableState<String?>): String? = state.value
private fun MyRequestScreenLambda15(state: MutableState<String>): String = state.value
private fun MyRequestScreenLambda18(state: MutableState<String>): String = state.value
private fun MyRequestScreenLambda21(state: MutableState<Boolean>): Boolean = state.value
private fun MyRequestScreenLambda22(state: MutableState<Boolean>, value: Boolean) { state.value = value }
private fun MyRequestScreenLambda24(state: MutableState<Boolean>): Boolean = state.value
private fun MyRequestScreenLambda25(state: MutableState<Boolean>, value: Boolean) { state.value = value }
private fun MyRequestScreenLambda27(state: MutableState<Instant?>): Instant? = state.value

// Runs the block in a new coroutine and stores the message of any failure in the error state.
private fun CoroutineScope.myRequestScreenRun(setErr: MutableState<String?>, block: suspend () -> Unit): Job = launch {
    runCatching { block() }.onFailure { MyRequestScreenLambda13(setErr, it.message) }
}

/**
 * Only the request fetch can fail the whole reload.
 */
private suspend fun myRequestScreenReload(
    repo: Repo,
    id: Long,
    reqState: MutableState<RequestDto?>,
    aiState: MutableState<List<AiMessage>>,
    trackState: MutableState<List<LatLon>>
) {
    // If this fetch throws, reload exits before any state changes, so the screen keeps its
    // previous request.
    val r = repo.api.request(id)
    MyRequestScreenLambda4(reqState, r)
    repo.setActive(MyRequestScreenLambda3(reqState))
    // A failed dialog fetch is swallowed and shows as an empty log, so it never stops the track
    // from loading.
    val log = runCatching { repo.api.aiDialog(id) }.getOrElse { emptyList() }
    MyRequestScreenLambda7(aiState, log)
    // The track exists only once a helper has been chosen.
    if (MyRequestScreenLambda3(reqState)?.chosen == null) return
    // A failure here replaces the shown track with an empty one.
    val track = runCatching { repo.api.track(id) }.getOrElse { emptyList() }
    MyRequestScreenLambda10(trackState, track.map { LatLon(it.lat, it.lon) })
}
