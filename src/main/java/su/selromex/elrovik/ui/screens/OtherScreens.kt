/*
 * Two Compose screens built on state shared through AppDependencies.repo. The first lists
 * checklists from the knowledge flow as cards that expand to show numbered steps. The second
 * searches for nearby pros around the user's position, optionally filtered by a failure code
 * picked from the same knowledge. The search runs again each time the filter changes, and the list
 * then shows a spinner, an error, an empty notice or cards with call buttons. Both screens collect
 * the knowledge as state, so they recompose once it loads.
 */
package su.selromex.elrovik.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedCard
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.CancellationException

import su.selromex.elrovik.di.AppDependencies
import su.selromex.elrovik.geo.Geo
import su.selromex.elrovik.model.ProDto
import su.selromex.elrovik.ui.components.Chip
import su.selromex.elrovik.ui.components.FailurePicker
import su.selromex.elrovik.ui.strings.Strings
import su.selromex.elrovik.ui.theme.muted

private val kindIcon = mapOf("tow" to "🚛", "tire" to "🛞", "electric" to "🔌", "fuel" to "⛽", "other" to "🛠️")

@Composable
fun ChecklistsScreen() {
    val k by AppDependencies.repo.knowledge.collectAsState()
    // While knowledge is still null only the title row renders.
    val checklists = k?.checklists ?: emptyList()
    LazyColumn(Modifier.fillMaxSize(), contentPadding = PaddingValues(16.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
        item { Text(Strings.get("profile.checklists"), style = MaterialTheme.typography.titleLarge, fontWeight = FontWeight.Bold) }
        // Keying by code keeps each card's open state with its own checklist when the list
        // changes; duplicate codes would make LazyColumn throw.
        items(checklists, key = { it.code }) { c ->
            var open by remember { mutableStateOf(false) }
            // The open flag is remembered per item and starts collapsed, so each tap toggles only
            // this card's steps.
            OutlinedCard(onClick = { open = !open }, modifier = Modifier.fillMaxWidth()) {
                Column(Modifier.padding(12.dp), verticalArrangement = Arrangement.spacedBy(4.dp)) {
                    Text(c.title, fontWeight = FontWeight.SemiBold)
                    // Steps are numbered from 1, so index 0 is shown as "1. ".
                    if (open) c.steps.forEachIndexed { i, s -> Text("${i + 1}. $s") }
                }
            }
        }
    }
}

@OptIn(ExperimentalLayoutApi::class)
@Composable
fun ProsScreen() {
    val repo = AppDependencies.repo
    val platform = AppDependencies.platform
    val k by repo.knowledge.collectAsState()
    // A null filter means all kinds, and it is also the key of the search effect below.
    var filter by remember { mutableStateOf<String?>(null) }
    // Null means no result yet or a failed search; an empty list means the search succeeded but
    // found nobody.
    var pros by remember { mutableStateOf<List<ProDto>?>(null) }
    var error by remember { mutableStateOf<String?>(null) }

    // Changing the filter cancels the running search and starts a new one; the first composition
    // runs once with a null filter.
    LaunchedEffect(filter) {
        // Clearing the list and the last error first brings back the spinner while the new search runs.
        pros = null
        error = null
        // Known position first, then a fresh fix, then the map's default center.
        val pos = repo.position.value ?: repo.locate() ?: DEFAULT_CENTER
        try {
            pros = repo.api.pros(pos.lat, pos.lon, filter)
        } catch (t: CancellationException) {
            // A newer filter cancelled this search: no error of its own.
            throw t
        } catch (t: Throwable) {
            error = t.message
        }
    }

    // A local copy gives every item lambda the same snapshot of knowledge.
    val knowledge = k
    LazyColumn(Modifier.fillMaxSize(), contentPadding = PaddingValues(16.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
        item { Text(Strings.get("my.pros"), style = MaterialTheme.typography.titleLarge, fontWeight = FontWeight.Bold) }
        item {
            knowledge?.let {
                // The extra option pairs null with the "all" label, so picking it resets the
                // filter; any pick updates filter and restarts the search effect.
                FailurePicker(it, filter, null, listOf(null to Strings.get("pros.filter.all")), Strings.get("pros.filter")) { c -> filter = c }
            }
        }
        error?.let { msg -> item { Text(msg, color = MaterialTheme.colorScheme.error) } }
        // The spinner shows only while neither a result nor an error has arrived.
        if (pros == null && error == null) {
            item {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    CircularProgressIndicator(modifier = Modifier.size(24.dp), strokeWidth = 2.dp)
                    Spacer(Modifier.width(8.dp)); Text(Strings.get("common.loading"))
                }
            }
        }
        // An empty list adds just the notice, because items then emits nothing.
        pros?.let { list ->
            if (list.isEmpty()) item { Text(Strings.get("pros.empty"), color = muted) }
            items(list, key = { it.id }) { p ->
                OutlinedCard(Modifier.fillMaxWidth()) {
                    Column(Modifier.padding(12.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
                        Text("${kindIcon[p.kind] ?: "🛠️"} ${p.name}", fontWeight = FontWeight.SemiBold)
                        // The note is appended after " · " only when present; with a null note
                        // only the formatted distance shows.
                        Text("${Geo.formatDistance(p.distanceM)}${p.note?.let { " · $it" } ?: ""}", color = muted)
                        if (p.services.isNotEmpty()) {
                            Text(Strings.get("pros.services"), color = muted, style = MaterialTheme.typography.bodySmall)
                            FlowRow(horizontalArrangement = Arrangement.spacedBy(6.dp), verticalArrangement = Arrangement.spacedBy(6.dp)) {
                                // Service codes show the matching failure's title when knowledge
                                // has one, otherwise the raw code.
                                p.services.forEach { s -> Chip(knowledge?.failure(s)?.title ?: s) }
                            }
                        }
                        Button(onClick = { platform.dial(p.phone) }, Modifier.fillMaxWidth().height(48.dp)) {
                            Text("📞  ${Strings.get("pros.call")} · ${p.phone}")
                        }
                    }
                }
            }
        }
    }
}
