package su.selromex.elrovik.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.navigation.NavHostController
import kotlinx.coroutines.CoroutineScope
import su.selromex.elrovik.data.Repo
import su.selromex.elrovik.geo.Geo
import su.selromex.elrovik.model.RequestDto
import su.selromex.elrovik.model.ResponseDto
import su.selromex.elrovik.platform.PlatformServices
import su.selromex.elrovik.ui.components.ButtonGroup
import su.selromex.elrovik.ui.strings.Strings
import su.selromex.elrovik.ui.theme.muted

// Click handler for a single response: runs the repository call through run(), which reports progress in status.
private fun onResponseAccepted(
    repo: Repo, id: Long, response: ResponseDto, request: MutableState<RequestDto?>,
    scope: CoroutineScope, status: MutableState<String>,
) {
    run(scope, status) {
        repo.acceptResponse(id, response.id)
        // Re-reads the request only after the accept call returns, so the screen shows the stored
        // state rather than a locally patched copy.
        request.value = repo.request(id)
    }
}

@Composable
private fun ColumnScope.prosSection(dto: RequestDto, services: PlatformServices) {
    Text(Strings.get("my.prosHint"), color = muted)
    dto.pros.forEach { pro ->
        Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceBetween,
            verticalAlignment = Alignment.Top) {
            // weight(1f) gives the text the remaining width, keeping the dial button at the row's
            // end.
            Column(Modifier.weight(1f)) {
                Text(pro.name, fontWeight = FontWeight.SemiBold)
                // filterNotNull drops the in-app label for unconnected pros, so the line reads
                // "kind · distance" with no trailing separator.
                Text(listOf(pro.kind, Geo.formatDistance(pro.distanceM),
                    if (pro.connected) Strings.get("pro.inApp") else null).filterNotNull().joinToString(" · "),
                    color = muted)
            }
            OutlinedButton({ services.dial(pro.phone) }) { Text(pro.phone) }
        }
    }
}

@Composable
private fun ColumnScope.emergencySection(services: PlatformServices, controller: NavHostController) {
    ButtonGroup {
        // Dials the fixed number 112, independent of the request or its pros.
        OutlinedButton({ services.dial("112") }) { Text(Strings.get("my.call112")) }
        OutlinedButton({ controller.navigate("checklists") }) { Text(Strings.get("my.checklists")) }
    }
}
