/*
 * Implements the platform services on Android, using system services directly and an attached
 * Activity where the UI is needed. Speech recognition, location, sharing, dialling and settings
 * screens work from the application Context. Permission prompts, the photo picker and VK login
 * work only between attach and detach. Prompt outcomes come back through onPermissionsResult and
 * onPhotoPicked, which each pass the value to one pending callback and then clear it. The saved
 * token lives in private shared preferences, and the location and push-token lookups are
 * suspending calls bounded by timeouts.
 */
package su.selromex.elrovik.platform

import android.Manifest
import android.app.Activity
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.location.Location
import android.location.LocationListener
import android.location.LocationManager
import android.os.Build
import android.os.Bundle
import android.os.Looper
import android.provider.Settings
import android.speech.RecognitionListener
import android.speech.RecognizerIntent
import android.speech.SpeechRecognizer

import androidx.core.app.NotificationManagerCompat
import androidx.core.content.ContextCompat
import androidx.core.net.toUri
import androidx.lifecycle.LifecycleOwner

import com.vk.id.AccessToken
import com.vk.id.VKID
import com.vk.id.VKIDAuthFail
import com.vk.id.auth.VKIDAuthCallback

import kotlin.coroutines.resume

import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.coroutines.withTimeoutOrNull

import ru.rustore.sdk.pushclient.RuStorePushClient

import su.selromex.elrovik.BuildInfo
import su.selromex.elrovik.model.ClientKind
import su.selromex.elrovik.model.LatLon

/**
 * Android implementations. Permission requests and the photo picker need an Activity,
 * wired in via attach/detach.
 */
class AndroidPlatform(private val app: Context) : PlatformServices {

    override val client: ClientKind = ClientKind.ANDROID
    /**
     * Evaluated on every read rather than cached.
     */
    override val speechAvailable: Boolean
        get() = SpeechRecognizer.isRecognitionAvailable(app)

    /**
     * The interval in seconds is passed unchanged to PresenceService, and stopStream stops the
     * same service.
     */
    override fun startStream(intervalSec: Int) {
        PresenceService.start(app, intervalSec)
    }

    override fun stopStream() {
        PresenceService.stop(app)
    }

    // Push — RuStore. Ключ в этой сборке пустой, поэтому push недоступен.
    override val pushAvailable: Boolean
        get() = BuildInfo.RUSTORE_PROJECT_ID.isNotBlank()

    /**
     * Without microphone permission it only asks the attached Activity to prompt, which does
     * nothing if none is attached, and then ends at once with a no-op stop handle, so the caller
     * must call listen again after access is granted. Otherwise partial texts arrive with isFinal
     * false, then at most one final text with isFinal true, then onEnd.
     */
    override fun listen(onResult: (text: String, isFinal: Boolean) -> Unit, onEnd: () -> Unit): () -> Unit {
        if (!has(Manifest.permission.RECORD_AUDIO)) {
            requestPermissionsLauncher?.invoke(arrayOf(Manifest.permission.RECORD_AUDIO))
            onEnd(); return {}
        }
        // Each call creates its own recognizer, which is destroyed right after onEnd in both
        // onResults and onError.
        val recognizer = SpeechRecognizer.createSpeechRecognizer(app)
        recognizer.setRecognitionListener(object : RecognitionListener {
            override fun onResults(results: Bundle) {
                // Only the top hypothesis is used. If the list is missing or empty, onResult is
                // skipped but onEnd still fires.
                results.getStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION)?.firstOrNull()
                    ?.let { onResult(it, true) }
                onEnd(); recognizer.destroy()
            }
            override fun onPartialResults(partialResults: Bundle) {
                partialResults.getStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION)?.firstOrNull()
                    ?.let { onResult(it, false) }
            }
            // Every error code ends the session the same way a result does, so the caller gets
            // exactly one onEnd.
            override fun onError(error: Int) { onEnd(); recognizer.destroy() }
            override fun onReadyForSpeech(params: Bundle?) {}
            override fun onBeginningOfSpeech() {}
            override fun onRmsChanged(rmsdB: Float) {}
            override fun onBufferReceived(buffer: ByteArray?) {}
            override fun onEndOfSpeech() {}
            override fun onEvent(eventType: Int, params: Bundle?) {}
        })
        // Free-form Russian dictation with partial results enabled, which is what makes
        // onPartialResults fire.
        val intent = Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH).apply {
            putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL, RecognizerIntent.LANGUAGE_MODEL_FREE_FORM)
            putExtra(RecognizerIntent.EXTRA_LANGUAGE, "ru-RU")
            putExtra(RecognizerIntent.EXTRA_PARTIAL_RESULTS, true)
        }
        recognizer.startListening(intent)
        // runCatching keeps a late stop call, made after the session has ended, from throwing to
        // the caller.
        return { runCatching { recognizer.stopListening() } }
    }

    /**
     * These three fields are non-null only while an Activity is attached, and null means prompts
     * and the picker cannot be shown.
     */
    private var activity: Activity? = null
    private var pickPhotoLauncher: (() -> Unit)? = null
    private var requestPermissionsLauncher: ((Array<String>) -> Unit)? = null
    /**
     * Private preferences file that holds the saved token.
     */
    private val prefs = app.getSharedPreferences("hor", Context.MODE_PRIVATE)

    /**
     * Each holds a single pending request, so a newer request replaces one that is still waiting.
     */
    private var permissionCallback: ((Boolean) -> Unit)? = null
    private var photoCallback: ((ByteArray?) -> Unit)? = null

    fun attach(
        a: Activity,
        pickPhoto: () -> Unit,
        requestPermissions: (Array<String>) -> Unit,
    ) {
        activity = a
        pickPhotoLauncher = pickPhoto
        requestPermissionsLauncher = requestPermissions
    }
    /**
     * Clears only if the same Activity is still attached, so a new Activity that attached before
     * the old one detached keeps its launchers.
     */
    fun detach(a: Activity) {
        if (activity == a) { activity = null; pickPhotoLauncher = null; requestPermissionsLauncher = null }
    }
    /**
     * Each result is delivered once, and the callback is then cleared, so a later result with no
     * request waiting is dropped.
     */
    fun onPhotoPicked(bytes: ByteArray?) { photoCallback?.invoke(bytes); photoCallback = null }
    fun onPermissionsResult(granted: Boolean) { permissionCallback?.invoke(granted); permissionCallback = null }

    /**
     * Assigning null removes the key instead of storing null. apply() writes in the background,
     * while reads see the new value at once.
     */
    override var savedToken: String?
        get() = prefs.getString("token", null)
        set(v) { prefs.edit().apply { if (v == null) remove("token") else putString("token", v) }.apply() }

    private fun has(p: String) =
        ContextCompat.checkSelfPermission(app, p) == PackageManager.PERMISSION_GRANTED

    /**
     * Returns true when every permission is already held, false when no Activity can prompt, and
     * otherwise suspends until onPermissionsResult resumes it. For example, with only coarse
     * location granted, all() fails and both location permissions are requested again.
     */
    private suspend fun ensure(perms: Array<String>): Boolean {
        if (perms.all { has(it) }) return true
        val launch = requestPermissionsLauncher ?: return false
        return suspendCancellableCoroutine { cont ->
            permissionCallback = { cont.resume(it) }
            launch(arrayOf(*perms))
        }
    }

    override suspend fun currentPosition(): LatLon? {
        if (!ensure(arrayOf(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION))) return null
        val lm = app.getSystemService(Context.LOCATION_SERVICE) as LocationManager
        // A provider whose check throws is treated as disabled. If neither provider is enabled,
        // nothing is requested, and the wait below runs out as null.
        val providers = listOf(LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER)
            .filter { runCatching { lm.isProviderEnabled(it) }.getOrDefault(false) }
        // 1) Свежий кэш — быстрый ответ, если есть недавняя фикса (любого провайдера).
        val cached = providers.mapNotNull { runCatching { lm.getLastKnownLocation(it) }.getOrNull() }
            .maxByOrNull { it.time }
        // The newest fix is accepted if it is younger than 2 × 60,000 = 120,000 ms. A fix from 90
        // s ago is returned, while one from 3 minutes ago falls through to the active request.
        if (cached != null && System.currentTimeMillis() - cached.time < 2 * 60_000L)
            return LatLon(cached.latitude, cached.longitude)
        // 2) Активный запрос свежей позиции: ждём ПЕРВОЕ обновление с любого
        //    включённого провайдера (до ~15 с).
        @Suppress("DEPRECATION")
        return withTimeoutOrNull(15_000L) {
            // One listener is registered on every enabled provider. The first fix removes it from
            // all of them and resumes, and isActive stops a second resume. On timeout,
            // cancellation removes the updates and withTimeoutOrNull returns null.
            suspendCancellableCoroutine { cont ->
                val listener = object : LocationListener {
                    override fun onLocationChanged(loc: Location) {
                        lm.removeUpdates(this)
                        if (cont.isActive) cont.resume(LatLon(loc.latitude, loc.longitude))
                    }
                    override fun onProviderEnabled(provider: String) {}
                    override fun onProviderDisabled(provider: String) {}
                    override fun onStatusChanged(provider: String?, status: Int, extras: Bundle?) {}
                }
                providers.forEach { p ->
                    runCatching {
                        // Zero minimum time and distance ask for updates as soon as possible,
                        // delivered on the main thread whatever thread the caller runs on.
                        lm.requestLocationUpdates(p, 0L, 0f, listener, Looper.getMainLooper())
                    }
                }
                cont.invokeOnCancellation { lm.removeUpdates(listener) }
            }
        }
    }

    /**
     * A non-Activity Context can only start an activity with FLAG_ACTIVITY_NEW_TASK, so the flag
     * is added when no Activity is attached.
     */
    override fun openUrl(url: String) {
        val ctx = activity ?: app
        val intent = Intent(Intent.ACTION_VIEW, url.toUri()).apply {
            if (activity == null) addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        }
        ctx.startActivity(intent)
    }

    override fun dial(phone: String) {
        // A tel: URI opened with ACTION_VIEW shows the dialer with the number filled in rather
        // than placing the call.
        openUrl("tel:$phone")
    }

    override fun share(url: String, text: String) {
        val send = Intent(Intent.ACTION_SEND).apply {
            // The message body is the text, a newline, then the URL.
            type = "text/plain"; putExtra(Intent.EXTRA_TEXT, "$text\n$url")
        }
        val ctx = activity ?: app
        val chooser = Intent.createChooser(send, null).apply {
            if (activity == null) addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        }
        ctx.startActivity(chooser)
    }

    /**
     * The callback is stored before launching so that onPhotoPicked can answer it later.
     */
    override fun pickPhoto(onBytes: (ByteArray?) -> Unit) {
        photoCallback = onBytes
        val launch = pickPhotoLauncher
        // Нет Activity — фото-пикер не открыть; отдаём null.
        if (launch != null) launch() else onBytes(null)
    }

    override val notificationsAllowed: Boolean
        get() = NotificationManagerCompat.from(app).areNotificationsEnabled()
    /**
     * True if either fine or coarse location is granted, while currentPosition requests both.
     */
    override val locationAllowed: Boolean
        get() = ContextCompat.checkSelfPermission(app, Manifest.permission.ACCESS_FINE_LOCATION) ==
            PackageManager.PERMISSION_GRANTED ||
            ContextCompat.checkSelfPermission(app, Manifest.permission.ACCESS_COARSE_LOCATION) ==
            PackageManager.PERMISSION_GRANTED

    // POST_NOTIFICATIONS — runtime-разрешение только с Android 13 (TIRAMISU).
    // Если уведомления так и не разрешены — открываем их системные настройки.
    override suspend fun requestNotifications(): Boolean {
        // Below Android 13 the permission prompt is skipped and the settings screen opens
        // directly.
        if (notificationsAllowed) return true
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU &&
            ensure(arrayOf(Manifest.permission.POST_NOTIFICATIONS))) return true
        val ctx = activity ?: app
        val intent = Intent(Settings.ACTION_APP_NOTIFICATION_SETTINGS)
            .putExtra(Settings.EXTRA_APP_PACKAGE, app.packageName).apply {
                if (activity == null) addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            }
        ctx.startActivity(intent)
        // Returns false even if the user then enables notifications in settings, so callers must
        // check notificationsAllowed again later.
        return false
    }

    override suspend fun pushToken(): String? {
        // Нет ключа ⇒ push недоступен; клиент просто не регистрируется.
        if (!pushAvailable) return null
        // Ограничиваем ожидание токена 10 с.
        return withTimeoutOrNull(10_000L) {
            // Success resumes with the token. A failure listener or a thrown exception resumes
            // with null, and isActive guards against resuming after the 10 s timeout has already
            // returned null.
            suspendCancellableCoroutine { cont ->
                try {
                    RuStorePushClient.getToken()
                        .addOnSuccessListener { token -> if (cont.isActive) cont.resume(token) }
                        .addOnFailureListener { if (cont.isActive) cont.resume(null) }
                } catch (_: Throwable) {
                    if (cont.isActive) cont.resume(null)
                }
            }
        }
    }

    /**
     * Only opens the URL. The login outcome is not reported through this method.
     */
    override fun loginTelegram(url: String) = openUrl(url)

    // VK ID SDK: нужна Activity, являющаяся LifecycleOwner.
    override fun loginVk(onToken: (String?) -> Unit) {
        // onToken is called exactly once: with the token on success, or with null when no
        // LifecycleOwner Activity is attached, on auth failure, or if authorize throws.
        val owner = activity as? LifecycleOwner
        if (owner == null) { onToken(null); return }
        try {
            VKID.instance.authorize(owner, object : VKIDAuthCallback {
                override fun onAuth(accessToken: AccessToken) = onToken(accessToken.token)
                override fun onFail(fail: VKIDAuthFail) = onToken(null)
            })
        } catch (_: Throwable) { onToken(null) }
    }
}
