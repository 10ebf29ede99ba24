package su.selromex.elrovik.ui.screens

import androidx.compose.runtime.MutableState
import su.selromex.elrovik.data.Repo
import su.selromex.elrovik.model.ManualCard
import su.selromex.elrovik.model.RequestDto

// Отправляет введённый вручную код карты и сохраняет обновлённую заявку как черновик и активную
internal suspend fun submitManualCard(
    repo: Repo,
    dto: RequestDto,
    code: String,
    draftState: MutableState<RequestDto?>,
) {
    // If this call throws, neither the draft nor the active request changes.
    draftState.value = repo.api.manual(dto.id, ManualCard(code))
    // Passes the server's returned request just stored, not the original dto.
    repo.setActive(draftState.value)
}
