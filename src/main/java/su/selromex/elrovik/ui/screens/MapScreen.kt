/*
 * Renders the map screen: a full-screen MapView with overlays for the active request, POI layer
 * chips, a nearby-count pill, zoom and locate buttons, a location prompt and a chat bubble. Data
 * comes from the repo's state flows (active, position, me) and two API calls. mapNearby loads once
 * on entry and again after the user allows location. mapPois reloads whenever the selected layers
 * or the camera center change. MapController links the buttons to the map: zoomBy and flyTo are
 * called through ?.invoke, so they do nothing while unset.
 */
package su.selromex.elrovik.ui.screens

import androidx.compose.animation.core.LinearEasing
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.tween
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.ElevatedCard
import androidx.compose.material3.FilterChip
import androidx.compose.material3.FilterChipDefaults
import androidx.compose.material3.FilledTonalIconButton
import androidx.compose.material3.IconButtonDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.Button
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.dp
import androidx.navigation.NavHostController
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import su.selromex.elrovik.di.AppDependencies
import su.selromex.elrovik.model.LatLon
import su.selromex.elrovik.model.MapNearby
import su.selromex.elrovik.model.MapPoi
import su.selromex.elrovik.ui.components.MapController
import su.selromex.elrovik.ui.components.MapView
import su.selromex.elrovik.ui.components.POI_COLORS
import su.selromex.elrovik.ui.components.StateBadge
import su.selromex.elrovik.ui.components.TablerIcon
import su.selromex.elrovik.ui.strings.Strings
import su.selromex.elrovik.ui.theme.muted
import su.selromex.elrovik.ui.theme.primary

/**
 * Used when the repo has no position, both as the map center and as the query point for nearby and
 * POI requests.
 */
val DEFAULT_CENTER = LatLon(55.7522, 37.6156)

@Composable
fun MapScreen(nav: NavHostController) {
    val repo = AppDependencies.repo
    val scope = rememberCoroutineScope()
    val active by repo.active.collectAsState()
    val position by repo.position.collectAsState()
    var nearby by remember { mutableStateOf<MapNearby?>(null) }
    var error by remember { mutableStateOf<String?>(null) }
    val controller = remember { MapController() }
    // center only seeds the MapView; later pans are tracked separately in camera through
    // onCenterChange.
    val center = position ?: DEFAULT_CENTER
    val me by repo.me.collectAsState()
    // Holds the selected layer keys; an empty set means no POI query is made.
    var layers by remember { mutableStateOf(setOf<String>()) }
    var camera by remember { mutableStateOf<LatLon?>(null) }
    var pois by remember { mutableStateOf<List<MapPoi>>(emptyList()) }

    // Keyed on layers and camera, so each change cancels the running block and the 300 ms delay
    // acts as a debounce: only the last change in a burst reaches mapPois. An empty set clears
    // pois at once without waiting. A failed query is swallowed, so the previous pois stay on
    // screen. With no camera yet, both coordinates come from center.
    LaunchedEffect(layers, camera) {
        if (layers.isEmpty()) {
            pois = emptyList()
            return@LaunchedEffect
        }
        delay(300)
        runCatching {
            pois = repo.api.mapPois(camera?.lat ?: center.lat, camera?.lon ?: center.lon, 5000, layers)
        }
    }
    // The home point is appended to pois in the MapView call, so it shows highlighted even when no
    // layer is selected.
    val home = me?.presence?.home
    val homePoi = home?.let {
        MapPoi(it.lat, it.lon, "home", highlighted = true)
    }
    val platform = AppDependencies.platform
    // Starts true only when the platform reports location not allowed. rememberSaveable keeps a
    // dismissed prompt dismissed across configuration changes.
    var askLocation by rememberSaveable { mutableStateOf(!platform.locationAllowed) }

    // Falls back to the last known position, then to the default center, when no fix is requested or found.
    suspend fun load(locate: Boolean) {
        val point = (if (locate) repo.locate() else null) ?: position ?: DEFAULT_CENTER
        // On success the stale error is cleared. On failure the old nearby stays and the message
        // replaces the count text in the pill, since error takes precedence there.
        runCatching {
            nearby = repo.api.mapNearby(point.lat, point.lon)
            error = null
        }.onFailure { error = it.message }
    }

    // Runs once on entry and asks for a fresh fix only when the prompt is not shown, so location
    // is not requested before the user answers it.
    LaunchedEffect(Unit) {
        load(!askLocation)
    }
    Box(Modifier.fillMaxSize()) {
        MapView(
            modifier = Modifier.fillMaxSize(),
            center = center,
            zoom = 13.0,
            helpers = nearby?.helpers.orEmpty(),
            requests = nearby?.requests.orEmpty(),
            location = position,
            onHelperTap = { id -> nav.navigate("helper/$id") },
            onCenterChange = { camera = it },
            controller = controller,
            pois = pois + listOfNotNull(homePoi)
        )
        Column(
            modifier = Modifier.align(Alignment.TopCenter).fillMaxWidth().padding(12.dp),
            verticalArrangement = Arrangement.spacedBy(8.dp),
            horizontalAlignment = Alignment.Start
        ) {
            // A draft request opens the create route, any other state opens its detail page. The
            // subtitle is the AI card title or, failing that, the first 80 characters of the
            // description.
            active?.let { current ->
                ElevatedCard(
                    onClick = {
                        nav.navigate(if (current.state.db == "draft") "create" else "request/${current.id}")
                    },
                    modifier = Modifier.fillMaxWidth()
                ) {
                    Column(Modifier.padding(12.dp), verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
                        Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceBetween, verticalAlignment = Alignment.Top) {
                            Text(Strings.get("my.title"), style = MaterialTheme.typography.titleSmall, modifier = Modifier.weight(1f))
                            StateBadge(current)
                        }
                        Text(current.aiCard.title ?: current.description.take(80), color = muted, style = MaterialTheme.typography.bodySmall)
                    }
                }
            }
            Row(horizontalArrangement = Arrangement.spacedBy(6.dp), verticalAlignment = Alignment.Top) {
                // Each chip toggles its key by assigning a new set, which changes state and
                // restarts the POI effect. The dot color strips "#" from the POI_COLORS entry and
                // prefixes "FF" as full alpha before parsing it as hex ARGB, so "#RRGGBB" becomes
                // 0xFFRRGGBB. getValue throws if a key is missing, so every layer listed here
                // needs an entry.
                listOf("fuel", "tyres", "car_repair").forEach { layer ->
                    FilterChip(
                        selected = layer in layers,
                        onClick = { layers = if (layer in layers) layers - layer else layers + layer },
                        label = { Text(Strings.get("map.layer.$layer")) },
                        leadingIcon = {
                            Box(
                                Modifier.size(10.dp)
                                    .background(Color(("FF" + POI_COLORS.getValue(layer).removePrefix("#")).toLong(16)), CircleShape)
                            )
                        },
                        colors = FilterChipDefaults.filterChipColors(containerColor = MaterialTheme.colorScheme.surface.copy(alpha = .92f))
                    )
                }
            }
            // The pill shows the error first, otherwise the nearby counts. When nearbyText returns
            // null and there is no error, the pill is hidden and cannot be tapped.
            var hint by remember { mutableStateOf(false) }
            (error ?: nearby?.let { nearbyText(it.waitingCount, it.helpersCount) })?.let {
                Surface(
                    onClick = { hint = !hint },
                    shape = RoundedCornerShape(999.dp),
                    color = MaterialTheme.colorScheme.surface.copy(alpha = .92f),
                    shadowElevation = 2.dp
                ) {
                    Text(it, Modifier.padding(horizontal = 12.dp, vertical = 6.dp), style = MaterialTheme.typography.bodySmall)
                }
            }
            if (hint) {
                // Keyed on hint, the timer starts each time the hint opens and hides it after 3
                // seconds. Tapping the pill again, or leaving composition, cancels it.
                LaunchedEffect(hint) { delay(3000); hint = false }
                Surface(shape = RoundedCornerShape(10.dp), color = MaterialTheme.colorScheme.inverseSurface, shadowElevation = 4.dp) {
                    Text(Strings.get("map.nearbyHint"), modifier = Modifier.padding(8.dp))
                }
            }
        }
        Column(
            modifier = Modifier.align(Alignment.CenterEnd).padding(end = 12.dp).offset(y = 48.dp),
            verticalArrangement = Arrangement.spacedBy(8.dp),
            horizontalAlignment = Alignment.Start
        ) {
            // Zoom steps are ±1.0 passed to the controller; with no callback set the tap has no
            // effect.
            MapButton("plus", Strings.get("map.zoomIn")) { controller.zoomBy?.invoke(1.0) }
            MapButton("minus", Strings.get("map.zoomOut")) { controller.zoomBy?.invoke(-1.0) }
            // Recenters at zoom 14 without reloading nearby data. A successful call clears error
            // even when locate returns null and nothing moves.
            MapButton("current-location", Strings.get("map.locate")) {
                scope.launch {
                    runCatching { repo.locate() }
                        .onSuccess { here -> error = null; here?.let { controller.flyTo?.invoke(it, 14.0) } }
                        .onFailure { error = it.message }
                }
            }
        }
        if (askLocation) {
            ElevatedCard(modifier = Modifier.align(Alignment.Center).padding(24.dp)) {
                Column(Modifier.padding(16.dp), verticalArrangement = Arrangement.spacedBy(12.dp), horizontalAlignment = Alignment.Start) {
                    Text(Strings.get("map.locationWhy"))
                    Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top) {
                        // The prompt is hidden first, then nearby is reloaded from a fresh fix,
                        // then locate is called again and the camera flies there at zoom 14.
                        // "Later" only hides the card, so the nearby data from entry, based on
                        // position or the default, stays.
                        Button(onClick = {
                            askLocation = false
                            scope.launch {
                                load(true)
                                repo.locate()?.let { controller.flyTo?.invoke(it, 14.0) }
                            }
                        }) { Text(Strings.get("map.locationAllow")) }
                        TextButton(onClick = { askLocation = false }) { Text(Strings.get("map.locationLater")) }
                    }
                }
            }
        }
        ChatBubble(modifier = Modifier.align(Alignment.BottomEnd).padding(end = 16.dp, bottom = 28.dp)) { nav.navigate("chat") }
    }
}

/**
 * A 44 dp tonal icon button. The description is attached to the icon's semantics, giving screen
 * readers a label for an icon-only control.
 */
@Composable
private fun MapButton(name: String, description: String, onClick: () -> Unit) {
    FilledTonalIconButton(
        onClick = onClick,
        modifier = Modifier.size(44.dp),
        colors = IconButtonDefaults.filledTonalIconButtonColors(containerColor = MaterialTheme.colorScheme.surface.copy(alpha = .95f))
    ) {
        TablerIcon(name, Modifier.size(24.dp).semantics { contentDescription = description })
    }
}

/**
 * A 76 dp circular button; the visible text is the fixed "SOS", and the localized label serves as
 * its accessibility description.
 */
@Composable
fun HazardButton(modifier: Modifier = Modifier, onClick: () -> Unit) {
    val label = Strings.get("map.sos")
    Surface(
        onClick = onClick,
        modifier = modifier.size(76.dp).semantics { contentDescription = label },
        shape = CircleShape,
        color = primary,
        shadowElevation = 8.dp
    ) {
        Box(contentAlignment = Alignment.Center) { Text("SOS", color = Color.White, style = MaterialTheme.typography.titleLarge) }
    }
}

@Composable
fun ChatBubble(modifier: Modifier = Modifier, onClick: () -> Unit) {
    val label = Strings.get("chat.open")
    // phase runs linearly from 0 to 1 every 4000 ms and then restarts.
    val transition = rememberInfiniteTransition(label = "chat")
    val phase by transition.animateFloat(
        initialValue = 0f,
        targetValue = 1f,
        animationSpec = infiniteRepeatable(tween(4000, easing = LinearEasing)),
        label = "phase"
    )
    // Cross-fades the two icons: chat is fully visible for phase 0 to 0.4 (1.6 s) and fades out by
    // 0.5, for example 1 - (0.45 - 0.4) * 10 = 0.5 at phase 0.45. It stays hidden until 0.9, then
    // fades back in, reaching 0.5 at phase 0.95.
    val chatAlpha = when {
        phase < 0.4f -> 1f
        phase < 0.5f -> 1f - (phase - 0.4f) * 10f
        phase < 0.9f -> 0f
        else -> (phase - 0.9f) * 10f
    }
    Surface(
        onClick = onClick,
        modifier = modifier.size(56.dp).semantics { contentDescription = label },
        shape = CircleShape,
        color = MaterialTheme.colorScheme.surface,
        shadowElevation = 6.dp
    ) {
        Box(contentAlignment = Alignment.Center) {
            // The help icon uses the complementary alpha, so the two alphas always sum to 1 and
            // exactly one icon is fully shown outside the fades.
            TablerIcon("message-chatbot", Modifier.size(28.dp).alpha(chatAlpha), tint = MaterialTheme.colorScheme.primary)
            TablerIcon("help", Modifier.size(28.dp).alpha(1f - chatAlpha), tint = MaterialTheme.colorScheme.primary)
        }
    }
}

/**
 * Picks the string key by which counts are positive, for example requests 3 and helpers 0 gives
 * map.nearby.requests with 3. Returns null when both are zero or negative, which hides the pill.
 * The caller passes waitingCount as requests.
 */
fun nearbyText(requests: Int, helpers: Int): String? = when {
    requests > 0 && helpers > 0 -> Strings.format("map.nearby.both", requests, helpers)
    helpers > 0 -> Strings.format("map.nearby.helpers", helpers)
    requests > 0 -> Strings.format("map.nearby.requests", requests)
    else -> null
}
