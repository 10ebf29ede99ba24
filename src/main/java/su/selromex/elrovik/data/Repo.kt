package su.selromex.elrovik.data

import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

import su.selromex.elrovik.api.ApiException
import su.selromex.elrovik.api.ElroVikApi
import su.selromex.elrovik.model.AuthSession
import su.selromex.elrovik.model.InboxItem
import su.selromex.elrovik.model.Knowledge
import su.selromex.elrovik.model.LatLon
import su.selromex.elrovik.model.Me
import su.selromex.elrovik.model.PresenceMode
import su.selromex.elrovik.model.PresenceUpdate
import su.selromex.elrovik.model.RequestDto
import su.selromex.elrovik.model.RequestState
import su.selromex.elrovik.model.SseEventDto
import su.selromex.elrovik.model.SseTypes
import su.selromex.elrovik.model.VersionInfo
import su.selromex.elrovik.platform.PlatformServices

/** App-wide observable state + flows. */
class Repo(val api: ElroVikApi, val platform: PlatformServices) {
    /**
     * SupervisorJob keeps a failed child, such as the event loop, from cancelling the scope and
     * any later launches.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Default)
    private var sseJob: Job? = null

    private val _me = MutableStateFlow<Me?>(null)
    val me: StateFlow<Me?> = _me.asStateFlow()
    private val _knowledge = MutableStateFlow<Knowledge?>(null)
    val knowledge: StateFlow<Knowledge?> = _knowledge.asStateFlow()
    private val _active = MutableStateFlow<RequestDto?>(null)
    val active: StateFlow<RequestDto?> = _active.asStateFlow()
    private val _inbox = MutableStateFlow<List<InboxItem>>(emptyList())
    val inbox: StateFlow<List<InboxItem>> = _inbox.asStateFlow()
    private val _position = MutableStateFlow<LatLon?>(null)
    val position: StateFlow<LatLon?> = _position.asStateFlow()
    private val _version = MutableStateFlow<VersionInfo?>(null)
    val version: StateFlow<VersionInfo?> = _version.asStateFlow()
    private val _pendingRoute = MutableStateFlow<String?>(null) // deep-link route awaiting navigation
    val pendingRoute: StateFlow<String?> = _pendingRoute.asStateFlow()
    private val _events = MutableStateFlow<SseEventDto?>(null)
    val events: StateFlow<SseEventDto?> = _events.asStateFlow()
    private val _booted = MutableStateFlow(false)
    val booted: StateFlow<Boolean> = _booted.asStateFlow()
    private val _offline = MutableStateFlow(false) // set when boot could not reach the server
    val offline: StateFlow<Boolean> = _offline.asStateFlow()

    // A point chosen on the map picker, paired with the purpose it was picked for.
    private val _picked = MutableStateFlow<Pair<String, LatLon>?>(null)
    val picked: StateFlow<Pair<String, LatLon>?> = _picked.asStateFlow()
    fun setPicked(purpose: String, p: LatLon) { _picked.value = purpose to p }
    fun consumePicked() { _picked.value = null }

    // ---- boot ----
    suspend fun boot() {
        // Cleared on every boot so a retry starts from the online state.
        _offline.value = false
        runCatching { _version.value = api.version() } // optional
        if (platform.savedToken != null) {
            // verify the saved token. Only 401 means it's truly dead; any other failure
            // keeps the token and marks the app offline.
            try { _me.value = api.me() }
            catch (e: Throwable) {
                // Only a 401 discards the saved token. Any other failure returns early with
                // offline set, so booted stays false.
                if (e is ApiException && e.status == 401) platform.savedToken = null
                else { _offline.value = true; return }
            }
        }
        // With no saved token, or after a 401, me is still null here and no post-login work runs.
        if (_me.value != null) afterLogin()
        _booted.value = true
    }

    suspend fun afterLogin() {
        runCatching { _knowledge.value = api.knowledge() }
        refreshActive()
        refreshInbox()
        startEvents()
        registerPush()
    }

    // ---- auth ----
    suspend fun onSession(s: AuthSession) { platform.savedToken = s.token; _me.value = s.user; afterLogin() }
    suspend fun logout() {
        runCatching { api.logout() }
        // Local session state is cleared even when the server logout call fails.
        platform.savedToken = null; _me.value = null; _active.value = null; _inbox.value = emptyList()
        sseJob?.cancel(); platform.stopStream()
    }
    suspend fun refreshMe() { runCatching { _me.value = api.me() } }

    /**
     * A failed fetch keeps the previous value rather than clearing it.
     */
    suspend fun refreshActive() { _active.value = try { api.myActiveRequest() } catch (e: Throwable) { _active.value } }
    suspend fun refreshInbox() { _inbox.value = try { api.inbox() } catch (e: Throwable) { _inbox.value } }
    /**
     * Requests that are neither active nor DRAFT are stored as null.
     */
    fun setActive(r: RequestDto?) { _active.value = r?.takeIf { it.state.isActive || it.state == RequestState.DRAFT } }
    fun setMe(m: Me) { _me.value = m }

    // ---- location ----
    // A lookup that fails gives no fix, as a denied one does; its callers fall back on null.
    suspend fun locate(): LatLon? = try {
        platform.currentPosition()
    } catch (e: CancellationException) {
        throw e
    } catch (e: Exception) {
        null
    }?.also { _position.value = it }

    // ---- deep links / push nav ----
    fun navigateTo(route: String) { _pendingRoute.value = route }
    fun consumeRoute() { _pendingRoute.value = null }

    // ---- SSE: refresh state on server events, reconnect after a pause ----
    private fun startEvents() {
        // Only one event loop runs at a time, and logout cancels it.
        sseJob?.cancel()
        sseJob = scope.launch {
            // Whether the stream ends normally or throws, the loop waits 3000 ms and reconnects
            // until the job is cancelled.
            while (isActive) {
                try {
                    api.events().collect { ev ->
                        _events.value = ev
                        // "connected" also refreshes both active and inbox, so changes made while
                        // the stream was down are reloaded. Unknown types only update events.
                        when (ev.type) {
                            SseTypes.REQUEST_UPDATED, SseTypes.TRACK_POINT, SseTypes.RESPONSE_NEW,
                            SseTypes.AI_MESSAGE, "connected" -> { refreshActive(); refreshInbox() }
                            SseTypes.DISPATCH_NEW, SseTypes.RESPONSE_STATUS -> refreshInbox()
                            SseTypes.ME_UPDATED -> refreshMe()
                        }
                    }
                } catch (e: Throwable) { /* fall through to retry */ }
                delay(3000)
            }
        }
    }

    // ---- push ----
    suspend fun registerPush() {
        if (!platform.pushAvailable) return
        // With no push token, registration is skipped without error.
        val t = runCatching { platform.pushToken() }.getOrNull() ?: return
        runCatching { api.deviceToken("android_rustore", t) }
    }

    /** Called when a (re)registered push token arrives. Registers it only if logged in. */
    suspend fun onPushToken(token: String) {
        // Tokens arriving before login are ignored. afterLogin registers the current token later
        // through registerPush.
        if (_me.value == null) return
        runCatching { api.deviceToken("android_rustore", token) }
    }

    // ---- streamed tracking: publishes the point as presence and, when this user is the
    //      chosen helper of the active request, adds it to that request's track. ----
    suspend fun streamPoint(p: LatLon, intervalSec: Int) {
        _position.value = p
        runCatching {
            _me.value = api.putPresence(PresenceUpdate(
                mode = PresenceMode.STREAM,
                lat = p.lat, lon = p.lon, intervalSec = intervalSec))
        }
        // Presence is always sent, but the track point is posted only for the chosen helper of the
        // active request.
        val a = _active.value ?: return
        if (!a.isChosenHelper) return
        runCatching { api.postTrack(a.id, p.lat, p.lon) }
    }

    // ---- deep links / custom scheme ----
    suspend fun handleDeepLink(uri: String) {
        // The first matching branch wins, and a URI matching none is ignored.
        when {
            uri.startsWith("elrovik://auth") -> {
                val code = Regex("""code=([^&]+)""").find(uri)?.groupValues?.get(1) ?: return
                runCatching { onSession(api.exchangeCode(code, platform.client)) }
            }
            uri.startsWith("elrovik://request/") ->
                navigateTo("helper/" + uri.substringAfterLast('/').substringBefore('?'))
            // public share link → resolve then deep-link
            uri.contains("/r/") -> {
                // "…/r/abc?x=1#y" gives "abc". Navigation happens only if the token resolves to a
                // request.
                val t = uri.substringAfter("/r/").substringBefore('?').substringBefore('#')
                runCatching { api.byShareToken(t) }.getOrNull()?.let {
                    navigateTo("helper/${it.id}?share=$t")
                }
            }
        }
    }
}
