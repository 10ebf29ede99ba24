package su.selromex.elrovik

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.consumeWindowInsets
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Badge
import androidx.compose.material3.BadgedBox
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
import androidx.compose.ui.unit.dp
import androidx.navigation.compose.NavHost
import androidx.navigation.compose.composable
import androidx.navigation.compose.currentBackStackEntryAsState
import androidx.navigation.compose.rememberNavController
import androidx.navigation.NavBackStackEntry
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

// Composable lambdas of the app: the root content with navigation and the
// reusable tab icons and labels.

internal object ComposableSingletons {

    internal val `lambda$-996634542`: @Composable () -> Unit = {
        TablerIcon("map-2")
      }
    internal val `lambda$-959639339`: @Composable () -> Unit = {
        Text(Strings.get("map.title"))
      }
    internal val `lambda$-314341823`: @Composable BoxScope.() -> Unit = {
        TablerIcon("inbox")
      }
    internal val `lambda$404174142`: @Composable () -> Unit = {
        Text(Strings.get("helper.inbox"))
      }
    internal val `lambda$1633276186`: @Composable () -> Unit = {
        TablerIcon("car")
      }
    internal val `lambda$-1469039395`: @Composable () -> Unit = {
        Text(Strings.get("vehicles.title"))
      }
    internal val `lambda$-239937351`: @Composable () -> Unit = {
        TablerIcon("user")
      }
    internal val `lambda$952714364`: @Composable () -> Unit = {
        Text(Strings.get("profile.title"))
      }
    internal val `lambda$-118004387`: @Composable AnimatedContentScope.(NavBackStackEntry) -> Unit = {
        ChecklistsScreen()
      }
    internal val `lambda$-1182971618`: @Composable AnimatedContentScope.(NavBackStackEntry) -> Unit = {
        ProsScreen()
      }
    /**
     * Root content. It shows a loading or offline screen until repo.boot() succeeds, then the
     * navigation graph with the tab bar.
     */
    internal val `lambda$-27765244`: @Composable () -> Unit = {
        val repo = AppDependencies.repo
        val booted by repo.booted.collectAsState()
        val me by repo.me.collectAsState()
        val inbox by repo.inbox.collectAsState()
        val pending by repo.pendingRoute.collectAsState()
        val active by repo.active.collectAsState()
        val offline by repo.offline.collectAsState()
        val scope = rememberCoroutineScope()
        LaunchedEffect(Unit) { if (!booted) repo.boot() }
        if (!booted) {
          // The effect above runs only on first composition, so after an offline failure a boot is
          // retried only from this button.
          if (offline) Offline { scope.launch { repo.boot() } } else Loading()
        } else {
          val controller = rememberNavController()
          val backStack by controller.currentBackStackEntryAsState()
          // Before the graph has a destination the route is empty, so no tab bar is shown.
          val route = backStack?.destination?.route ?: ""
          // Computed once when the graph is first built, so later changes to me do not move the
          // start destination. Login and logout after that go through the explicit navigate calls
          // below.
          val start = remember {
            if (me != null) {
              if (me!!.consentGiven && me!!.vehicle != null) "map" else "onboarding"
            } else "login"
          }
          // сессии нет — сразу на логин
          LaunchedEffect(me?.id) { if (me == null) controller.navigate("login") { popUpTo(0) } }
          // Keyed on me?.id as well, so a pending route that arrives before sign-in is held until
          // a user exists. It is then opened once, and consumeRoute clears it so it does not open
          // again on recomposition.
          LaunchedEffect(pending, me?.id) {
            val target = pending
            if (target != null && me != null) {
              controller.navigate(target)
              repo.consumeRoute()
            }
          }
          Box(Modifier.fillMaxSize()) {
            // checklists and pros have no item of their own. On those routes the bar shows with no
            // item selected.
            val tabs = setOf("map", "inbox", "vehicles", "profile", "checklists", "pros")
            Scaffold(
              bottomBar = {
                if (route in tabs) NavigationBar {
                  NavigationBarItem(
                    selected = route == "map",
                    onClick = { go(controller, "map") },
                    icon = { TablerIcon("map-2") },
                    label = { Text(Strings.get("map.title")) },
                  )
                  NavigationBarItem(
                    selected = route == "inbox",
                    onClick = { go(controller, "inbox") },
                    icon = {
                      BadgedBox(
                        badge = { if (inbox.isNotEmpty()) Badge { Text(inbox.size.toString()) } },
                      ) { TablerIcon("inbox") }
                    },
                    label = { Text(Strings.get("helper.inbox")) },
                  )
                  NavigationBarItem(
                    selected = route == "vehicles",
                    onClick = { go(controller, "vehicles") },
                    icon = { TablerIcon("car") },
                    label = { Text(Strings.get("vehicles.title")) },
                  )
                  NavigationBarItem(
                    selected = route == "profile",
                    onClick = { go(controller, "profile") },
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
                  // Uses the same rule as the start destination. popUpTo(0) clears the stack so
                  // Back cannot return to login.
                  LoginScreen { me ->
                    controller.navigate(
                      if (me.consentGiven && me.vehicle != null) "map" else "onboarding"
                    ) { popUpTo(0) }
                  }
                }
                composable("onboarding") {
                  // popUpTo(0) clears the stack so Back from the map does not reopen onboarding.
                  OnboardingScreen(controller) { controller.navigate("map") { popUpTo(0) } }
                }
                composable("map") { MapScreen(controller) }
                // Only the exact value "1" counts as coming from chat. A missing or any other
                // value gives false.
                composable("create?fromChat={fromChat}") { back ->
                  CreateScreen(controller, back.arguments?.getString("fromChat") == "1")
                }
                composable("chat") { ChatScreen(controller) }
                composable("vehicles") { VehiclesScreen(controller) }
                composable("request/{id}") { back ->
                  MyRequestScreen(controller, back.arguments?.getString("id")!!.toLong())
                }
                composable("helper/{id}?share={share}") { back ->
                  HelperRequestScreen(
                    controller,
                    back.arguments?.getString("id")!!.toLong(),
                    back.arguments?.getString("share")?.takeIf {
                      // An optional argument left unfilled can come through as the literal
                      // placeholder text. That value and blank text are both passed on as no
                      // share.
                      it != "{share}" && it.isNotBlank()
                    },
                  )
                }
                composable("inbox") { InboxScreen(controller) }
                composable("profile") { ProfileScreen(controller) }
                composable("checklists") { ChecklistsScreen() }
                composable("pros") { ProsScreen() }
                // A starting point is passed only when both lat and lon parse as numbers. If
                // either is missing or malformed, none is passed. A missing purpose falls back to
                // "here".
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
              // With no active request, or with a draft one, the button opens the create form.
              // Otherwise it opens the existing request. A bare "create" leaves fromChat unset, so
              // CreateScreen gets false.
              controller.navigate(
                active?.let { if (it.state.db == "draft") "create" else "request/${it.id}" }
                  ?: "create"
              )
            }
          }
        }
        Unit
      }
    internal val `lambda$590099504`: @Composable RowScope.() -> Unit = {
        Text(Strings.get("common.retry"))
      }
}
