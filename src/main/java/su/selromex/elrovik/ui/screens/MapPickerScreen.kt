/*
 * Shows a full-screen map under a fixed centre pin and lets the user pick the point beneath it.
 * The map reports each centre change into local `picked` state. The "locate me" button asks the
 * repository for a position and, on success, sends the map a one-shot re-centre signal; on failure
 * it shows an error in the top card. Confirming writes `picked` to the repository under `purpose`
 * and pops back to the previous screen.
 */
package su.selromex.elrovik.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Button
import androidx.compose.material3.ElevatedCard
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.navigation.NavHostController
import kotlinx.coroutines.launch
import su.selromex.elrovik.di.AppDependencies
import su.selromex.elrovik.model.LatLon
import su.selromex.elrovik.ui.components.MapView
import su.selromex.elrovik.ui.strings.Strings
import su.selromex.elrovik.ui.theme.muted

/** Map-based point picker for [purpose]. Returns to the calling screen with the
 *  centre pin location as the selection. */
@Composable
fun MapPickerScreen(nav: NavHostController, purpose: String, point: LatLon?) {
  val repo = AppDependencies.repo
  val scope = rememberCoroutineScope()
  val position by repo.position.collectAsState()

  // Falls back from the passed point, to the repository's current position, to DEFAULT_CENTER;
  // `picked` is seeded from this only on first composition, so later position updates change
  // `start` but not `picked` until the map reports a new centre.
  val start = point ?: position ?: DEFAULT_CENTER
  var picked by remember { mutableStateOf(start) }
  // One-shot re-centre signal for the "locate me" button.
  var focus by remember { mutableStateOf<LatLon?>(null) }
  // Incremented on every successful locate, so two locates that return an equal point still pass a
  // different `recenterKey` to the map.
  var focusKey by remember { mutableIntStateOf(0) }
  // Set only when locate returns null; nothing on this screen resets it to null.
  var gpsError by remember { mutableStateOf<String?>(null) }

  Box(Modifier.fillMaxSize()) {
    MapView(
        Modifier.fillMaxSize(),
        center = start,
        zoom = 15.0,
        onCenterChange = { picked = it },
        location = position,
        recenterSignal = focus,
        recenterKey = focusKey,
    )
    // Fixed screen-centre pin: the dragged map slides underneath it, so the picked
    // point is the map centre. Offset keeps the tip on the centre, not the icon middle.
    Text("📍", fontSize = 40.sp, modifier = Modifier.align(Alignment.Center).offset(y = (-20).dp))

    ElevatedCard(Modifier.align(Alignment.TopCenter).fillMaxWidth().padding(12.dp)) {
      Column(Modifier.padding(12.dp)) {
        Text(Strings["pick.title"], style = MaterialTheme.typography.titleMedium)
        Text(Strings["pick.hint"], color = muted, style = MaterialTheme.typography.bodySmall)
        gpsError?.let {
          Text(it, color = MaterialTheme.colorScheme.error, style = MaterialTheme.typography.bodySmall)
        }
      }
    }

    Column(Modifier.align(Alignment.BottomCenter).fillMaxWidth().padding(16.dp),
           verticalArrangement = Arrangement.spacedBy(8.dp)) {
      OutlinedButton(
          onClick = {
            scope.launch {
              // Runs in the composition-bound scope, so the request is cancelled if the screen
              // leaves composition before `locate` returns.
              val p = repo.locate()
              if (p == null) gpsError = Strings["pick.gpsFailed"]
              else { focus = p; focusKey++; }
            }
          },
          modifier = Modifier.fillMaxWidth(),
      ) { Text(Strings["pick.gps"]) }

      // Saves the last centre the map reported, or `start` if the map never reported one, then
      // leaves the screen.
      Button(
          onClick = { repo.setPicked(purpose, picked); nav.popBackStack() },
          modifier = Modifier.fillMaxWidth().height(52.dp),
      ) { Text(Strings["pick.confirm"]) }
    }
  }
}
