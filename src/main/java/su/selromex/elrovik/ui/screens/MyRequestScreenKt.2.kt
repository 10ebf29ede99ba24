package su.selromex.elrovik.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Button
import androidx.compose.material3.OutlinedCard
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import su.selromex.elrovik.data.Repo
import su.selromex.elrovik.model.RequestDto
import su.selromex.elrovik.model.ResponseDto
import su.selromex.elrovik.model.ResponseStatus
import su.selromex.elrovik.ui.components.Avatar
import su.selromex.elrovik.ui.components.Chip
import su.selromex.elrovik.ui.components.VehicleLine
import su.selromex.elrovik.ui.components.distanceEta
import su.selromex.elrovik.ui.components.fixed
import su.selromex.elrovik.ui.strings.Strings
import su.selromex.elrovik.ui.theme.Muted
import su.selromex.elrovik.ui.theme.Success

// Lists the still pending responses to a request, one card each.
@Composable
private fun ColumnScope.PendingResponses(
    dto: RequestDto,
    scope: CoroutineScope,
    repo: Repo,
    requestId: Long,
    refreshing: MutableState<Boolean>,
    error: MutableState<String?>,
) {
    // Only PENDING responses are listed, so accepted or declined ones drop out of this column as
    // soon as the data reflects their new status.
    val pending = dto.responses.filter { it.status == ResponseStatus.PENDING }
    if (pending.isEmpty()) {
        // No early return is needed: with an empty list the loop below draws nothing, so this
        // message is the only content. The final wording is chosen once pros have been called.
        Text(Strings[if (dto.prosCalled) "my.noResponses.final" else "my.noResponses"], color = Muted)
    }
    for (response in pending) {
        OutlinedCard(Modifier.fillMaxWidth()) {
            ResponseCard(response, scope, repo, requestId, refreshing, error)
        }
    }
}

@Composable
private fun ColumnScope.ResponseCard(
    dto: ResponseDto,
    scope: CoroutineScope,
    repo: Repo,
    requestId: Long,
    refreshing: MutableState<Boolean>,
    error: MutableState<String?>,
) {
    Column(Modifier.padding(12.dp), verticalArrangement = Arrangement.spacedBy(4.dp)) {
        Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(10.dp)) {
            Avatar(dto.helper.avatarUrl, dto.helper.displayName)
            // Weight 1 gives this column the width left over, so the avatar keeps its own size.
            Column(Modifier.weight(1f)) {
                Row(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                    Text(dto.helper.displayName, fontWeight = FontWeight.SemiBold)
                    if (dto.helper.isPro) Chip(Strings["pro.badge"], Success)
                }
                // A missing rating shows a dash instead of a number. Otherwise it is formatted to
                // one decimal, e.g. "★ 4.7 · " followed by the helped count.
                Text(
                    "★ ${dto.helper.rating?.fixed(1) ?: "—"} · " +
                        Strings.format("my.helpedCount", dto.helper.helpedCount),
                    color = Muted,
                )
            }
        }
        dto.helper.vehicle?.let { VehicleLine(it) }
        Text(distanceEta(dto.roadDistanceM, dto.etaS), color = Muted)
        // Guillemets are added only when a comment exists.
        dto.comment?.let { Text("«$it»") }
        // The launched call runs outside composition. Only a failure writes to error, storing the
        // exception's message. A success changes no state here.
        Button(
            onClick = { scope.launch { repo.accept(requestId, dto.id).onFailure { error.value = it.message } } },
        ) { Text(Strings["my.accept"]) }
    }
}
