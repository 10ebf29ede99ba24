/*
 * Creates a draft at the chosen point, makes it the active request, then tries to fill in a reward
 * hint.
 */
package su.selromex.elrovik.ui.screens

import androidx.compose.runtime.MutableState
import su.selromex.elrovik.data.Repo
import su.selromex.elrovik.model.DraftCreate
import su.selromex.elrovik.model.LatLon
import su.selromex.elrovik.model.RequestDto
import su.selromex.elrovik.ui.strings.Strings

internal suspend fun fetchRewardHint(
    repo: Repo,
    point: LatLon?,
    fromChat: Boolean,
    text: String,
    vehicleId: Long?,
    draft: MutableState<RequestDto?>,
    hint: MutableState<String?>,
) {
    val center = point ?: DEFAULT_CENTER
    val created = repo.api.createDraft(
        DraftCreate(text.trim(), false, center.lat, center.lon, fromChat, vehicleId),
    )
    draft.value = created
    repo.setActive(created)
    // If the suggestion call fails, the error is swallowed and the draft that was already created
    // stays in place.
    runCatching {
        repo.api.rewardSuggestion(created.aiCard.failureCode, center.lat, center.lon)
    }.onSuccess { s ->
        val rub = s?.typicalRub?.takeIf { it > 0 }
        if (rub != null) hint.value = Strings.format("create.rewardHint", rub)
    }
}
