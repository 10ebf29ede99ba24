/*
 * Renders the signed-in user's profile screen and routes its edits through the shared repository.
 * The current user is observed from repo.me, and most actions call repo.api and assign the
 * returned user back to repo.me, so the screen recomposes with fresh data. Name and phone are held
 * as local text state; typing sets a "profile" flag in the dirty map, which shows a floating save
 * button and makes the fields save when they lose focus. Avatar, Telegram, push and account
 * actions each launch their own coroutine on the screen's scope and report failures through the
 * shared error state, while saved shows a brief confirmation.
 */
package su.selromex.elrovik.ui.screens

import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Check
import androidx.compose.material3.FloatingActionButton
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedCard
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.LocalFocusManager
import androidx.compose.ui.unit.dp
import androidx.navigation.NavHostController
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import su.selromex.elrovik.BuildInfo
import su.selromex.elrovik.di.AppDependencies
import su.selromex.elrovik.model.HistoryItem
import su.selromex.elrovik.model.MePatch
import su.selromex.elrovik.ui.components.Avatar
import su.selromex.elrovik.ui.components.ButtonGroup
import su.selromex.elrovik.ui.components.ConfirmDialog
import su.selromex.elrovik.ui.components.SecondaryButton
import su.selromex.elrovik.ui.components.Section
import su.selromex.elrovik.ui.components.StateBadge
import su.selromex.elrovik.ui.components.fixed
import su.selromex.elrovik.ui.strings.Strings
import su.selromex.elrovik.ui.theme.muted
import su.selromex.elrovik.ui.theme.primary
import su.selromex.elrovik.ui.theme.success

@OptIn(ExperimentalLayoutApi::class)
@Composable
fun ProfileScreen(nav: NavHostController) {
    val repo = AppDependencies.repo
    val services = AppDependencies.platform
    val scope = rememberCoroutineScope()
    val focus = LocalFocusManager.current
    // collectAsState subscribes to repo.me, so every later assignment to repo.me in this screen
    // triggers recomposition with the new user.
    val meState = repo.me.collectAsState()
    val error = remember { mutableStateOf<String?>(null) }
    val saved = remember { mutableStateOf(false) }
    val history = remember { mutableStateOf<List<HistoryItem>>(emptyList()) }
    // While no user is loaded, composition stops here and nothing below is rendered.
    val me = meState.value ?: return

    // Keyed on Unit, so it runs once while this effect stays in composition; any failure is
    // swallowed and the list stays empty.
    LaunchedEffect(Unit) { runCatching { history.value = repo.api.history() } }

    // remember has no key, so these fields are seeded from the first loaded user only and are not
    // overwritten by later repo.me updates while the user edits; a null phone becomes an empty
    // string.
    var name by remember { mutableStateOf(me.displayName) }
    var phone by remember { mutableStateOf(me.phone ?: "") }
    // Keyed by section name, and only "profile" is written here; any true value makes the floating
    // save button appear.
    val dirty = remember { mutableStateMapOf<String, Boolean>() }
    // A snapshot taken at first composition, re-read only after the permission request below.
    val pushAllowed = remember { mutableStateOf(services.notificationsAllowed) }

    // Compares against the loaded user with null phone treated as empty, so typing "Ann" and then
    // reverting to the original name clears the flag with no network call. On success the patched
    // user replaces repo.me before the flag is removed, unless the fields changed while the save
    // ran; on failure the flag stays set, keeping the save button visible beside the error.
    fun saveProfileNow() {
        if (name == me.displayName && phone == (me.phone ?: "")) { dirty.remove("profile"); return }
        val patch = MePatch(name, phone)
        scope.launch {
            try {
                repo.setMe(repo.api.patchMe(patch))
                if (name == patch.displayName && phone == patch.phone) dirty.remove("profile")
                saved.value = true
            } catch (e: Throwable) {
                error.value = e.message
            }
        }
    }

    // Clearing focus can also fire the fields' save-on-blur handlers before the direct save call
    // below.
    fun saveAll() {
        focus.clearFocus()
        saveProfileNow()
    }

    Box(Modifier.fillMaxSize()) {
        Column(
            Modifier.fillMaxSize().verticalScroll(rememberScrollState())
                .pointerInput(Unit) { detectTapGestures(onTap = { focus.clearFocus() }) }
                .padding(16.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp),
        ) {
            Text(Strings.get("profile.title"), style = MaterialTheme.typography.headlineSmall)

            Section(Strings.get("profile.name")) {
                Row(
                    horizontalArrangement = Arrangement.spacedBy(12.dp),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    Avatar(me.avatarUrl, me.displayName, 72.dp)
                    Column(Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(4.dp)) {
                        ButtonGroup {
                            OutlinedButton(onClick = {
                                services.pickPhoto { bytes ->
                                    if (bytes != null) scope.launch {
                                        try {
                                            repo.setMe(repo.api.putAvatar(bytes))
                                            saved.value = true
                                        } catch (e: Throwable) { error.value = e.message }
                                    }
                                }
                            }) { Text(Strings.get(if (me.avatarUrl == null) "profile.avatar.add" else "profile.avatar.change")) }
                            // Deletion is offered only while an avatar exists, and unlike upload
                            // it does not set the saved confirmation.
                            if (me.avatarUrl != null)
                                TextButton(onClick = {
                                    scope.launch {
                                        try { repo.setMe(repo.api.deleteAvatar()) }
                                        catch (e: Throwable) { error.value = e.message }
                                    }
                                }) { Text(Strings.get("profile.avatar.delete")) }
                        }
                        Text(Strings.get("profile.avatar.hint"), color = muted,
                            style = MaterialTheme.typography.bodySmall)
                    }
                }
                // Both fields share the single "profile" flag, and one PATCH sends both current
                // values, so leaving either field with pending edits saves the pair.
                OutlinedTextField(
                    value = name,
                    onValueChange = { name = it; dirty["profile"] = true },
                    label = { Text(Strings.get("profile.name")) },
                    singleLine = true,
                    modifier = Modifier.fillMaxWidth().onFocusChanged { if (!it.isFocused && dirty["profile"] == true) saveProfileNow() },
                )
                OutlinedTextField(
                    value = phone,
                    onValueChange = { phone = it; dirty["profile"] = true },
                    label = { Text(Strings.get("profile.phone")) },
                    singleLine = true,
                    modifier = Modifier.fillMaxWidth().onFocusChanged { if (!it.isFocused && dirty["profile"] == true) saveProfileNow() },
                )
                Text(Strings.get("profile.phoneHint"), color = muted, style = MaterialTheme.typography.bodySmall)
                // Formatted to one decimal place through fixed, or a dash when the user has no
                // rating.
                val rating = me.stats.rating?.fixed(1) ?: "—"
                Text(Strings.format("profile.stats", me.stats.helpedCount, rating), color = muted)
            }

            // Location and pro settings feed the same error and saved states as the rest of the
            // screen.
            LocationSection(nav, me, onError = { error.value = it }, onSaved = { saved.value = true })
            ProSection(nav, me)

            Section(Strings.get("profile.notifications")) {
                // The confirmation shows when at least one messenger channel is reachable.
                if (me.links.tgReachable || me.links.vkReachable)
                    Text(Strings.get("profile.notificationsOk"), color = muted)
                if (!me.links.tgReachable) OutlinedButton(onClick = {
                    scope.launch { try {
                        // The link's url is opened externally; after three seconds the user is
                        // refreshed so a completed link can flip tgReachable and hide this button.
                        val url = repo.api.telegramLink().url
                        services.openUrl(url); delay(3000); repo.refreshMe()
                    } catch (e: Throwable) { error.value = e.message } }
                }) { Text(Strings.get("profile.enableTelegram")) }
                if (me.links.hasVk && !me.links.vkReachable)
                    Text(Strings.get("profile.enableVk"), color = muted)
                if (services.pushAvailable) {
                    if (pushAllowed.value) Text(Strings.get("profile.push.on"), color = muted)
                    else OutlinedButton(
                        onClick = {
                            // The request's answer becomes pushAllowed; only when granted is the
                            // push token registered, and registration errors are swallowed.
                            scope.launch { enableNotifications(services, repo, pushAllowed) }
                        },
                        modifier = Modifier.fillMaxWidth(),
                    ) { Text(Strings.get("profile.push.enable")) }
                }
                // The "none" message needs both messengers unreachable and push either unavailable
                // or not granted.
                if (!me.links.tgReachable && !me.links.vkReachable) {
                    if (!services.pushAvailable || !pushAllowed.value) Text(Strings.get("profile.notificationsNone"), color = muted)
                }
            }

            Section(Strings.get("profile.history")) {
                if (history.value.isEmpty()) Text(Strings.get("profile.history.empty"), color = muted)
                // Only the first 20 items are shown; role "requester" opens the request route, and
                // any other role opens the helper route with the same id.
                for (item in history.value.take(20)) {
                    val r = item.request
                    OutlinedCard(onClick = { nav.navigate(if (item.role == "requester") "request/${r.id}" else "helper/${r.id}") }, modifier = Modifier.fillMaxWidth()) {
                        Row(Modifier.padding(10.dp).fillMaxWidth(), horizontalArrangement = Arrangement.SpaceBetween, verticalAlignment = Alignment.Top) {
                            Column(Modifier.weight(1f)) {
                                Text(r.aiCard.title ?: "—")
                                Text(Strings.get(if (item.role == "requester") "profile.history.requester" else "profile.history.helper"), color = muted, style = MaterialTheme.typography.bodySmall)
                            }
                            StateBadge(r)
                        }
                    }
                }
            }

            SecondaryButton(Strings.get("profile.checklists")) { nav.navigate("checklists") }
            SecondaryButton(Strings.get("my.pros")) { nav.navigate("pros") }
            // A failed refresh after logout is ignored rather than surfaced as an error.
            SecondaryButton(Strings.get("profile.logout")) { scope.launch { repo.logout(); runCatching { repo.refreshMe() } } }
            // Controls whether the confirmation dialog is shown; the first lambda below only hides
            // it.
            val showDelete = remember { mutableStateOf(false) }
            TextButton(onClick = { showDelete.value = true }) { Text(Strings.get("profile.delete")) }
            if (showDelete.value) ConfirmDialog(
                Strings.get("profile.delete.confirm"), Strings.get("common.ok"), Strings.get("common.cancel"),
                { showDelete.value = false },
            ) { scope.launch {
                // Logs out only once the account is deleted; a failure shows its error.
                try { deleteMeAndLogout(repo) } catch (e: Throwable) { error.value = e.message }
            } }

            if (saved.value) {
                // Keyed on saved.value, so after 1500 ms the flag returns to false and the message
                // disappears.
                LaunchedEffect(saved.value) { delay(1500); saved.value = false }
                Text(Strings.get("profile.saved"), color = success)
            }
            // The latest error message stays visible until another assignment replaces it.
            error.value?.let { Text(it, color = MaterialTheme.colorScheme.error) }
            Text(Strings.format("common.version", BuildInfo.VERSION_NAME), color = muted, style = MaterialTheme.typography.labelSmall)
            // Extra bottom space keeps the last items from sitting under the floating button.
            Spacer(Modifier.height(72.dp))
        }
        // The button appears while any dirty entry is true and disappears once saves remove the
        // entries.
        if (dirty.values.any { it })
            FloatingActionButton(
                onClick = { saveAll() },
                modifier = Modifier.align(Alignment.BottomEnd).padding(20.dp),
                shape = CircleShape, containerColor = primary,
            ) { Icon(Icons.Default.Check, contentDescription = Strings.get("profile.save"), tint = Color.White) }
    }
}
