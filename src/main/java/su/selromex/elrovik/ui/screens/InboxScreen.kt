/*
 * Shows the user's inbox of help requests as a scrolling list of tappable cards. It reads two
 * state flows from the shared repository: `inbox` supplies the cards, and `knowledge` supplies
 * display titles for equipment. Tapping a card navigates to the `helper/{id}` route for that
 * request.
 */
package su.selromex.elrovik.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.OutlinedCard
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.navigation.NavHostController

import su.selromex.elrovik.di.AppDependencies
import su.selromex.elrovik.model.ResponseStatus
import su.selromex.elrovik.model.Urgency
import su.selromex.elrovik.ui.components.ButtonGroup
import su.selromex.elrovik.ui.components.Chip
import su.selromex.elrovik.ui.components.StateBadge
import su.selromex.elrovik.ui.components.UrgencyChip
import su.selromex.elrovik.ui.components.distanceEta
import su.selromex.elrovik.ui.components.fmtReward
import su.selromex.elrovik.ui.strings.Strings
import su.selromex.elrovik.ui.theme.muted

@OptIn(ExperimentalLayoutApi::class)
@Composable
fun InboxScreen(nav: NavHostController) {
    val repo = AppDependencies.repo
    val inbox by repo.inbox.collectAsState()
    val knowledge by repo.knowledge.collectAsState()
    // Keyed on `Unit`, so the refresh runs once each time the screen enters composition. Its
    // results arrive through the `inbox` flow, which recomposes the list.
    LaunchedEffect(Unit) { repo.refreshInbox() }

    LazyColumn(
        Modifier.fillMaxSize(),
        contentPadding = PaddingValues(16.dp),
        verticalArrangement = Arrangement.spacedBy(8.dp),
    ) {
        // The title row always comes first, and the empty placeholder is added only when the inbox
        // has no entries.
        item(content = inboxTitle)
        if (inbox.isEmpty()) {
            item(content = inboxEmpty)
        }
        // Keying by request id keeps each card's identity stable across refreshes. LazyColumn
        // requires keys to be unique, so two entries with the same id would throw.
        items(inbox, key = { it.request.id }) { r ->
            val req = r.request
            val card = req.aiCard
            OutlinedCard(
                onClick = { nav.navigate("helper/${req.id}") },
                modifier = Modifier.fillMaxWidth(),
            ) {
                Column(Modifier.padding(12.dp), verticalArrangement = Arrangement.spacedBy(4.dp)) {
                    Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceBetween, verticalAlignment = Alignment.Top) {
                        // `weight(1f)` gives the title the leftover width so the badge stays at
                        // the right edge. A null title falls back to a generic string.
                        Text(card.title ?: Strings.get("helper.title"), Modifier.weight(1f), fontWeight = FontWeight.SemiBold)
                        StateBadge(req)
                    }
                    Text(
                        distanceEta(req.roadDistanceM, req.etaS) + " · " + fmtReward(req.rewardRub),
                        color = muted,
                    )
                    ButtonGroup {
                        if (card.urgency == Urgency.HIGH) UrgencyChip(Urgency.HIGH)
                        // Shows at most three equipment chips, so a list of five shows only its
                        // first three. When `knowledge` is null or the lookup yields null, the raw
                        // identifier is shown instead.
                        card.equipmentNeeded.take(3).forEach { Chip(knowledge?.equipmentTitle(it) ?: it) }
                    }
                    // The responded note appears only when the user has a response whose status is
                    // anything other than `WITHDRAWN`.
                    req.myResponse?.let { resp ->
                        if (resp.status != ResponseStatus.WITHDRAWN) {
                            Text(Strings.get("helper.responded"), color = muted)
                        }
                    }
                }
            }
        }
    }
}
