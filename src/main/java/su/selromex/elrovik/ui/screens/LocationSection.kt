package su.selromex.elrovik.ui.screens

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.width
import androidx.compose.material3.Button
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.navigation.NavHostController
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.datetime.Clock
import kotlinx.datetime.Instant
import su.selromex.elrovik.data.Repo
import su.selromex.elrovik.di.AppDependencies
import su.selromex.elrovik.model.LatLon
import su.selromex.elrovik.model.Me
import su.selromex.elrovik.model.PresenceMode
import su.selromex.elrovik.model.PresenceUpdate
import su.selromex.elrovik.platform.PlatformServices
import su.selromex.elrovik.ui.components.ChoiceRow
import su.selromex.elrovik.ui.components.DurationWheels
import su.selromex.elrovik.ui.components.NumberWheel
import su.selromex.elrovik.ui.components.Section
import su.selromex.elrovik.ui.components.formatHms
import su.selromex.elrovik.ui.strings.Strings
import su.selromex.elrovik.ui.theme.muted
import su.selromex.elrovik.ui.theme.warning

/**
 * Where requests reach the user: off, the streamed position (every interval), near home, or near a
 * point for a chosen time. The row opens on the saved mode; each mode's button saves it.
 */
@Composable
fun LocationSection(nav: NavHostController, me: Me, onError: (String) -> Unit, onSaved: () -> Unit) {
    val repo = AppDependencies.repo
    val platform = AppDependencies.platform
    val scope = rememberCoroutineScope()
    val picked by repo.picked.collectAsState()
    val p = me.presence
    // Saveable, so the chosen mode, interval, duration and point outlive the trip to the picker.
    var tab by rememberSaveable { mutableStateOf(p.mode) }
    // In seconds, as PresenceUpdate and PresenceService take it; the wheel shows minutes.
    val interval = rememberSaveable { mutableIntStateOf(p.intervalSec ?: 300) }
    var hours by rememberSaveable { mutableIntStateOf(1) }
    var minutes by rememberSaveable { mutableIntStateOf(0) }
    val hereLat = rememberSaveable { mutableStateOf<Double?>(null) }
    val hereLon = rememberSaveable { mutableStateOf<Double?>(null) }
    var now by remember { mutableStateOf(Clock.System.now()) }

    // Counts the time left down once a second while a point is on.
    LaunchedEffect(p.mode) { while (p.mode == PresenceMode.HERE) { delay(1000); now = Clock.System.now() } }

    // A home point from the picker is saved at once; a "here" point waits for Apply.
    LaunchedEffect(picked) {
        val (purpose, point) = picked ?: return@LaunchedEffect
        if (purpose == "home") {
            repo.consumePicked()
            scope.launch(block = saveHomeLocation(repo, point, onSaved, onError))
        } else if (purpose == "here") {
            repo.consumePicked()
            hereLat.value = point.lat
            hereLon.value = point.lon
        }
    }

    Section(Strings.get("presence.title")) {
        // A missing or malformed end time counts as no time left.
        val left = p.until?.let { runCatching { Instant.parse(it) }.getOrNull() }?.let { (it - now).inWholeSeconds } ?: 0L
        val status = when (p.mode) {
            PresenceMode.OFF -> Strings.get("presence.none")
            PresenceMode.STREAM -> Strings.format("presence.stream.status", (p.intervalSec ?: interval.intValue) / 60)
            PresenceMode.HOME -> Strings.get("presence.home.status")
            PresenceMode.HERE -> Strings.format("presence.here.status", formatHms(left))
        }
        Text(Strings.format("presence.now", status), color = muted)
        // Requests are matched on equipment and readiness, so with neither marked none arrive.
        if (p.mode != PresenceMode.OFF && me.equipment.isEmpty() && me.readiness.isEmpty())
            Text(Strings.get("presence.noSkills"), color = warning)
        val modes = listOf(PresenceMode.OFF, PresenceMode.STREAM, PresenceMode.HOME, PresenceMode.HERE)
        ChoiceRow(modes.map { Strings.get("presence.${it.db}") }, modes.indexOf(tab)) { tab = modes[it] }
        when (tab) {
            PresenceMode.OFF -> OutlinedButton(
                { updatePresence(scope, platform, repo, onSaved, interval, onError, PresenceUpdate(PresenceMode.OFF), false) },
                Modifier.fillMaxWidth(), content = presenceOff,
            )
            PresenceMode.STREAM -> {
                Text(Strings.format("presence.stream.desc", interval.intValue / 60), color = muted)
                NumberWheel(1..60, interval.intValue / 60, { interval.intValue = it * 60 }, Modifier.width(120.dp)) {
                    Strings.format("presence.minutes", it)
                }
                if (interval.intValue == 60) Text(Strings.get("presence.stream.warning"), color = warning)
                Button(
                    { scope.launch(block = locateForPresence(repo, onError, interval, scope, platform, onSaved)) },
                    Modifier.fillMaxWidth(), content = presenceStreamOn,
                )
            }
            PresenceMode.HOME -> {
                val home = p.home
                Text(Strings.get("presence.home.desc"), color = muted)
                if (home == null) Text(Strings.get("presence.home.notSet"), color = muted)
                // The picker opens on the saved home, if there is one.
                OutlinedButton({ nav.navigate("pick/home" + (home?.let { "?lat=${it.lat}&lon=${it.lon}" } ?: "")) }, Modifier.fillMaxWidth()) {
                    Text(Strings.get("presence.home.set"))
                }
                // Home mode needs no stream, so a running one stops once the mode is saved.
                if (home != null) Button({
                    scope.launch {
                        try { sendPresence(repo, home) { platform.stopStream(); onSaved() } }
                        catch (e: Throwable) { onError(e.message.orEmpty()) }
                    }
                }, Modifier.fillMaxWidth()) { Text(Strings.get("presence.home.receive")) }
            }
            PresenceMode.HERE -> {
                Text(Strings.get("presence.here.desc"), color = muted)
                if (p.mode == PresenceMode.HERE) Text(Strings.format("presence.here.left", formatHms(left)))
                Text(Strings.get("presence.here.duration"), color = muted)
                DurationWheels(hours, minutes) { h, m -> hours = h; minutes = m }
                OutlinedButton({
                    val lat = hereLat.value
                    nav.navigate("pick/here" + (if (lat == null) "" else "?lat=$lat&lon=${hereLon.value}"))
                }, Modifier.fillMaxWidth(), content = presenceHerePick)
                // Without a picked point the current position is used.
                Button({
                    scope.launch {
                        val point = hereLat.value?.let { LatLon(it, hereLon.value!!) } ?: repo.locate()
                        if (point == null) onError(Strings.get("map.locationDenied"))
                        else updatePresence(
                            scope, platform, repo, onSaved, interval, onError,
                            PresenceUpdate(PresenceMode.HERE, point.lat, point.lon, ttlSec = hours * 3600 + minutes * 60),
                            false,
                        )
                    }
                }, Modifier.fillMaxWidth(), enabled = hours + minutes > 0, content = presenceHereApply)
            }
        }
    }
}

/**
 * Saves the presence and keeps PresenceService in step with it: stream starts it with the interval
 * in seconds, any other mode stops it.
 */
internal fun updatePresence(
    scope: CoroutineScope,
    platform: PlatformServices,
    repo: Repo,
    onSaved: () -> Unit,
    interval: MutableIntState,
    onError: (String) -> Unit,
    update: PresenceUpdate,
    stream: Boolean,
) {
    scope.launch {
        try {
            repo.setMe(repo.api.putPresence(update))
            if (stream) platform.startStream(interval.intValue) else platform.stopStream()
            onSaved()
        } catch (e: Throwable) {
            onError(e.message.orEmpty())
        }
    }
}
