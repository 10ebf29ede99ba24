/*
 * Hosts the Compose UI and links it to the AndroidPlatform in AppDependencies. onCreate attaches
 * the photo-pick and permission launchers, whose results return through platform callbacks, and
 * onDestroy detaches. Launch and later intents become deep-link strings passed to the repository.
 */
package su.selromex.elrovik

import android.content.Intent
import android.net.Uri
import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import androidx.lifecycle.lifecycleScope
import kotlinx.coroutines.launch
import su.selromex.elrovik.di.AppDependencies
import su.selromex.elrovik.platform.AndroidPlatform
import su.selromex.elrovik.ui.theme.ElroVikTheme

class MainActivity : ComponentActivity() {
    /**
     * Assumes ElroVikApp installed an AndroidPlatform; any other type throws
     * ClassCastException.
     */
    private val platform get() = AppDependencies.platform as AndroidPlatform

    /**
     * Reads the picked image fully into memory; a cancelled pick or a failed read both reach the
     * platform as null.
     */
    private val pickPhoto: ActivityResultLauncher<String> = registerForActivityResult(ActivityResultContracts.GetContent()) { uri: Uri? ->
        val bytes = uri?.let { runCatching { contentResolver.openInputStream(it)?.use { s -> s.readBytes() } }.getOrNull() }
        platform.onPhotoPicked(bytes)
    }

    /**
     * Passes true only if every requested permission was granted; an empty result map also yields
     * true.
     */
    private val requestPermissions: ActivityResultLauncher<Array<String>> = registerForActivityResult(ActivityResultContracts.RequestMultiplePermissions()) { res ->
        platform.onPermissionsResult(res.values.all { it })
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        enableEdgeToEdge()
        super.onCreate(savedInstanceState)
        platform.attach(this, { pickPhoto.launch("image/*") }, { requestPermissions.launch(it) })
        setContent { ElroVikTheme { AppRoot() } }
        intent?.let { handleDeepLink(it) }
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        handleDeepLink(intent)
    }

    override fun onDestroy() {
        platform.detach(this)
        super.onDestroy()
    }

    private fun handleDeepLink(intent: Intent) {
        val link = intent.dataString
            ?: intent.getStringExtra("deepLink")
            ?: intent.getStringExtra("requestId")?.let { "elrovik://request/$it" }
            ?: return
        lifecycleScope.launch { AppDependencies.repo.handleDeepLink(link) }
    }
}
