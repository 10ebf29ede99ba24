package su.selromex.elrovik

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.navigation.NavHostController
import su.selromex.elrovik.ui.strings.Strings
import su.selromex.elrovik.ui.theme.ElroVikTheme

@Composable
fun App() {
    ElroVikTheme {
        AppContent()
    }
}



// Navigates to a route as a single top instance, saving and restoring state up to the "map" destination.
private fun NavHostController.go(route: String) {
    this.navigate(route) {
        // Avoids a second copy when the route is already on top.
        launchSingleTop = true
        // Pops back to "map" so it stays at the base of the back stack, and back from any route
        // returns there instead of piling up screens.
        popUpTo("map") { saveState = true }
        // Brings back state saved when this route was earlier popped with saveState.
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
    // padding comes after fillMaxSize, so the content is inset within the full screen.
    Column(
        Modifier.fillMaxSize().padding(32.dp),
        verticalArrangement = Arrangement.Center,
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        Text(Strings["common.offline"], textAlign = TextAlign.Center, style = MaterialTheme.typography.titleMedium)
        Button(onClick = onClick, modifier = Modifier.padding(top = 16.dp)) { Text("Повторить") }
    }
}
