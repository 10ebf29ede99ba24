/*
 * Hosts the app's whole UI. AppContent collects the repository's state flows, starts booting once,
 * and shows a spinner or an offline retry screen until booting finishes. After that it builds one
 * navigation graph, whose start route depends on the user known at that moment. It also shows a
 * bottom bar only on tab routes and a hazard button floating over the map. A route queued in the
 * repository opens only once a user exists and the login screen has been left; after that it is
 * cleared. Tab switches go through go, which keeps one instance of each tab.
 */
package su.selromex.elrovik

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.consumeWindowInsets
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Badge
import androidx.compose.material3.BadgedBox
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.NavigationBar
import androidx.compose.material3.NavigationBarItem
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.navigation.NavHostController
import androidx.navigation.compose.NavHost
import androidx.navigation.compose.composable
import androidx.navigation.compose.currentBackStackEntryAsState
import androidx.navigation.compose.rememberNavController
import kotlinx.coroutines.launch
import su.selromex.elrovik.di.AppDependencies
import su.selromex.elrovik.model.LatLon
import su.selromex.elrovik.ui.components.TablerIcon
import su.selromex.elrovik.ui.screens.ChatScreen
import su.selromex.elrovik.ui.screens.ChecklistsScreen
import su.selromex.elrovik.ui.screens.CreateScreen
import su.selromex.elrovik.ui.screens.HazardButton
import su.selromex.elrovik.ui.screens.HelperRequestScreen
import su.selromex.elrovik.ui.screens.InboxScreen
import su.selromex.elrovik.ui.screens.LoginScreen
import su.selromex.elrovik.ui.screens.MapPickerScreen
import su.selromex.elrovik.ui.screens.MapScreen
import su.selromex.elrovik.ui.screens.MyRequestScreen
import su.selromex.elrovik.ui.screens.OnboardingScreen
import su.selromex.elrovik.ui.screens.ProfileScreen
import su.selromex.elrovik.ui.screens.ProsScreen
import su.selromex.elrovik.ui.screens.VehiclesScreen
import su.selromex.elrovik.ui.strings.Strings
import su.selromex.elrovik.ui.theme.ElroVikTheme

@Composable
fun App() {
    // Applies the theme for callers that do not provide it themselves, unlike AppRoot.
    ElroVikTheme {
        AppContent()
    }
}

// The root that MainActivity shows inside ElroVikTheme.
@Composable
fun AppRoot() = AppContent()

@Composable
fun AppContent() {
    // Every flow below is collected here, so a change in any of them recomposes this whole tree;
    // booted gates everything else.
    val repo = AppDependencies.repo
    val booted by repo.booted.collectAsState()
    val me by repo.me.collectAsState()
    val inbox by repo.inbox.collectAsState()
    val pending by repo.pendingRoute.collectAsState()
    val active by repo.active.collectAsState()
    val offline by repo.offline.collectAsState()
    val scope = rememberCoroutineScope()
    // Keyed on Unit, so this runs only on the first composition. Any later boot attempt comes from
    // the Offline retry button.
    LaunchedEffect(Unit) { if (!booted) repo.boot() }
    if (!booted) {
        // The retry runs in the composition's scope, so its coroutine is cancelled if this screen
        // leaves composition.
        if (offline) Offline { scope.launch { repo.boot() } } else Loading()
    } else {
        // The controller and graph exist only once booted is true, so no screen is composed before
        // the repository is ready.
        val controller = rememberNavController()
        val backStack by controller.currentBackStackEntryAsState()
        // An empty string means there is no back stack entry yet, and that matches no tab, so the
        // bottom bar stays hidden.
        val route = backStack?.destination?.route ?: ""
        // Computed once, from whatever user exists right after boot. Later changes to me do not
        // move the start destination; the effects below handle them instead. For example, a user
        // with consent but no vehicle starts at "onboarding".
        val start = remember {
            if (me != null) {
                if (me!!.consentGiven && me!!.vehicle != null) "map" else "onboarding"
            } else "login"
        }
        // сессии нет — сразу на логин
        LaunchedEffect(me?.id) { if (me == null) controller.navigate("login") { popUpTo(0) } }
        // Keyed on me?.id and the route as well, so a pending route that arrives before sign-in is
        // held until a user exists and the login screen has moved on. It is then opened once, and
        // consumeRoute clears it so it does not open again on recomposition.
        LaunchedEffect(pending, me?.id, route) {
            // The flow value is copied once, so the check and the navigate act on the same route.
            val target = pending
            if (target != null && me != null && route != "login") {
                controller.navigate(target)
                // Clearing pending changes one of this effect's keys, so it runs again with null
                // and does nothing.
                repo.consumeRoute()
            }
        }
        // The Box lets the hazard button be drawn on top of the Scaffold, including over its
        // bottom bar.
        Box(Modifier.fillMaxSize()) {
            // "checklists" and "pros" also show the bar but have no item of their own, so no item
            // appears selected on them.
            val tabs = setOf("map", "inbox", "vehicles", "profile", "checklists", "pros")
            Scaffold(
                bottomBar = {
                    if (route in tabs) NavigationBar {
                        NavigationBarItem(
                            selected = route == "map",
                            onClick = { controller.go("map") },
                            icon = { TablerIcon("map-2") },
                            label = { Text(Strings.get("map.title")) },
                        )
                        // The badge counts inbox entries and disappears when the inbox is empty.
                        NavigationBarItem(
                            selected = route == "inbox",
                            onClick = { controller.go("inbox") },
                            icon = {
                                BadgedBox(
                                    badge = { if (inbox.isNotEmpty()) Badge { Text(inbox.size.toString()) } },
                                ) { TablerIcon("inbox") }
                            },
                            label = { Text(Strings.get("helper.inbox")) },
                        )
                        NavigationBarItem(
                            selected = route == "vehicles",
                            onClick = { controller.go("vehicles") },
                            icon = { TablerIcon("car") },
                            label = { Text(Strings.get("vehicles.title")) },
                        )
                        NavigationBarItem(
                            selected = route == "profile",
                            onClick = { controller.go("profile") },
                            icon = { TablerIcon("user") },
                            label = { Text(Strings.get("profile.title")) },
                        )
                    }
                },
            ) { inner ->
                NavHost(
                    navController = controller,
                    startDestination = start,
                    modifier = Modifier.padding(inner).consumeWindowInsets(inner).imePadding(),
                ) {
                    composable("login") {
                        // popUpTo(0) empties the back stack, so back cannot return to login. The
                        // target follows the same consent-and-vehicle rule used for start.
                        LoginScreen { me ->
                            controller.navigate(
                                if (me.consentGiven && me.vehicle != null) "map" else "onboarding"
                            ) { popUpTo(0) }
                        }
                    }
                    composable("onboarding") {
                        // Finishing onboarding also clears the stack, which leaves map as the only
                        // entry.
                        OnboardingScreen(controller) { controller.navigate("map") { popUpTo(0) } }
                    }
                    composable("map") { MapScreen(controller) }
                    // fromChat arrives as a string. Only the exact value "1" sets the flag, and a
                    // plain "create" with no argument gives false.
                    composable("create?fromChat={fromChat}") { back ->
                        CreateScreen(controller, back.arguments?.getString("fromChat") == "1")
                    }
                    composable("chat") { ChatScreen(controller) }
                    composable("vehicles") { VehiclesScreen(controller) }
                    // The id segment must parse as a Long, since toLong has no fallback and would
                    // throw here.
                    composable("request/{id}") { back ->
                        MyRequestScreen(controller, back.arguments?.getString("id")!!.toLong())
                    }
                    composable("helper/{id}?share={share}") { back ->
                        HelperRequestScreen(
                            controller,
                            back.arguments?.getString("id")!!.toLong(),
                            back.arguments?.getString("share")?.takeIf {
                                // If share was omitted, the placeholder text itself can come
                                // through. That text, or a blank value, is treated as absent, so
                                // the screen receives null.
                                it != "{share}" && it.isNotBlank()
                            },
                        )
                    }
                    composable("inbox") { InboxScreen(controller) }
                    composable("profile") { ProfileScreen(controller) }
                    composable("checklists") { ChecklistsScreen() }
                    composable("pros") { ProsScreen() }
                    // lat and lon count only as a pair. For example, "pick/home?lat=55.7" has no
                    // lon, so the screen gets a null point. A missing purpose becomes "here".
                    composable("pick/{purpose}?lat={lat}&lon={lon}") { back ->
                        val lat = back.arguments?.getString("lat")?.toDoubleOrNull()
                        val lon = back.arguments?.getString("lon")?.toDoubleOrNull()
                        MapPickerScreen(
                            controller,
                            back.arguments?.getString("purpose") ?: "here",
                            if (lat != null && lon != null) LatLon(lat, lon) else null,
                        )
                    }
                }
            }
            // FAB поверх таббара
            if (route == "map") HazardButton(
                Modifier
                    .align(Alignment.BottomCenter)
                    .navigationBarsPadding()
                    // на 22 ниже высоты навбара: кнопка садится на сам навбар
                    .padding(bottom = (80 - 22).dp),
            ) {
                // With no active request, this opens create. A draft also reopens create, while
                // any other state opens its own request screen; for example, active id 42 in a
                // non-draft state gives "request/42".
                controller.navigate(
                    active?.let { if (it.state.db == "draft") "create" else "request/${it.id}" }
                        ?: "create"
                )
            }
        }
    }
}


// Navigates to a route as a single top instance, saving and restoring state up to the "map" destination.
private fun NavHostController.go(route: String) {
    this.navigate(route) {
        launchSingleTop = true
        // Everything above map is popped before the tab is pushed, so switching tabs never grows
        // the stack. saveState, paired with restoreState, brings back a tab's screen state when
        // that tab is chosen again.
        popUpTo("map") { saveState = true }
        restoreState = true
    }
}

@Composable
private fun Loading() {
    Column(
        Modifier.fillMaxSize(),
        verticalArrangement = Arrangement.Center,
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        CircularProgressIndicator()
        Text(Strings["common.loading"], modifier = Modifier.padding(16.dp), textAlign = TextAlign.Center)
    }
}

@Composable
private fun Offline(onClick: () -> Unit) {
    Column(
        Modifier.fillMaxSize().padding(32.dp),
        verticalArrangement = Arrangement.Center,
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        Text(Strings["common.offline"], textAlign = TextAlign.Center, style = MaterialTheme.typography.titleMedium)
        Button(onClick = onClick, modifier = Modifier.padding(top = 16.dp), content = ComposableSingletons.retryLabel)
    }
}
