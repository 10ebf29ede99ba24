// Stand-in for the operator's API server: the state it holds and its rules (served by Backend.kt).
package su.selromex.elrovik.server

import kotlinx.coroutines.channels.BufferOverflow
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.serialization.Serializable
import su.selromex.elrovik.model.AiCard
import su.selromex.elrovik.model.AiMessage
import su.selromex.elrovik.model.AnswerResult
import su.selromex.elrovik.model.AuthProvider
import su.selromex.elrovik.model.AuthSession
import su.selromex.elrovik.model.ChatMessage
import su.selromex.elrovik.model.ChatSend
import su.selromex.elrovik.model.Confidence
import su.selromex.elrovik.model.ContactView
import su.selromex.elrovik.model.DraftCreate
import su.selromex.elrovik.model.HelperView
import su.selromex.elrovik.model.HistoryItem
import su.selromex.elrovik.model.InboxItem
import su.selromex.elrovik.model.Knowledge
import su.selromex.elrovik.model.LatLon
import su.selromex.elrovik.model.LinksDto
import su.selromex.elrovik.model.ManualCard
import su.selromex.elrovik.model.MapNearby
import su.selromex.elrovik.model.MapPoi
import su.selromex.elrovik.model.MapPoint
import su.selromex.elrovik.model.MapRequest
import su.selromex.elrovik.model.Me
import su.selromex.elrovik.model.MePatch
import su.selromex.elrovik.model.Moderation
import su.selromex.elrovik.model.Outcome
import su.selromex.elrovik.model.PhotoDto
import su.selromex.elrovik.model.PhotoKind
import su.selromex.elrovik.model.PresenceDto
import su.selromex.elrovik.model.PresenceMode
import su.selromex.elrovik.model.PresenceUpdate
import su.selromex.elrovik.model.ProApplyDto
import su.selromex.elrovik.model.ProDto
import su.selromex.elrovik.model.RequestDto
import su.selromex.elrovik.model.RequestMessageDto
import su.selromex.elrovik.model.RequestState
import su.selromex.elrovik.model.ResponseDto
import su.selromex.elrovik.model.ResponseStatus
import su.selromex.elrovik.model.ReviewDto
import su.selromex.elrovik.model.RewardSuggestion
import su.selromex.elrovik.model.SseEventDto
import su.selromex.elrovik.model.StatsDto
import su.selromex.elrovik.model.Terrain
import su.selromex.elrovik.model.TerrainParams
import su.selromex.elrovik.model.TrackPoint
import su.selromex.elrovik.model.VehicleDto
import java.security.SecureRandom
import java.time.Instant
import java.time.temporal.ChronoUnit
import kotlin.math.asin
import kotlin.math.cos
import kotlin.math.floor
import kotlin.math.roundToInt
import kotlin.math.sin
import kotlin.math.sqrt

/** A non-2xx answer: the status and the ErrorPayload(error, message) it carries. */
class ApiError(val status: Int, val error: String, override val message: String) : Exception(message)

private fun fail(status: Int, error: String, message: String): Nothing = throw ApiError(status, error, message)

/** places.json: towns (for city/rural terrain), points of interest and professionals (all invented). */
@Serializable
class Places(val cities: List<City>, val pois: List<MapPoi>, val pros: List<ProDto>)

@Serializable
class City(val name: String, val lat: Double, val lon: Double, val population: Int)

class User(val id: Long, val identity: String, var displayName: String, val provider: AuthProvider) {
    var phone: String? = null
    var consent = false
    val vehicles = mutableListOf<VehicleDto>()
    var currentVehicleId: Long? = null
    var readiness: List<String> = emptyList()
    var presence = PresenceDto()
    var avatar: ByteArray? = null
    var avatarVersion = 0
    val deviceTokens = linkedMapOf<String, String>() // token → platform
    var proApplication: ProApplyDto? = null
    var helpedCount = 0
    val scores = mutableListOf<Int>()
    var telegram: String? = null
    var vk: String? = null
    var telegramLinkToken: String? = null
    var deleted = false
    val chat = mutableListOf<ChatMessage>()
    var chatFailure: String? = null
    val currentVehicle: VehicleDto? get() = vehicles.firstOrNull { it.id == currentVehicleId }
}

class Response(val id: Long, val helperId: Long, var comment: String?, var status: ResponseStatus, var createdAt: Instant)

class Photo(val id: Long, val kind: PhotoKind, val bytes: ByteArray, val contentType: String)

class Message(val id: Long, val fromId: Long, val toId: Long, val kind: String, val text: String, val at: Instant)

class Request(val id: Long, val requesterId: Long, var point: LatLon, var terrain: Terrain, val description: String,
              val vehicle: VehicleDto, var card: AiCard, val createdAt: Instant) {
    var state = RequestState.DRAFT
    var manual = false
    val answers = mutableListOf<String>()
    var wave = 0
    var rewardRub: Int? = null
    var meetCode: String? = null
    val responses = mutableListOf<Response>()
    val photos = mutableListOf<Photo>()
    var outcome: Outcome? = null
    var cancelReason: String? = null
    var publishedAt: Instant? = null
    var closedAt: Instant? = null
    var expiresAt: Instant? = null
    var prosCalled = false
    var pros: List<ProDto> = emptyList()
    var shareToken: String? = null
    val completed = linkedMapOf<Long, String>() // user → "helped" / "not_helped"
    val reviews = linkedMapOf<Long, ReviewDto>() // reviewer → review
    val dialog = mutableListOf<AiMessage>()
    val track = mutableListOf<TrackPoint>()
    val messages = mutableListOf<Message>()
    var chatClosesAt: Instant? = null
    val dispatched = linkedMapOf<Long, Int>() // helper → wave
    val reports = mutableListOf<Long>()
    val chosen: Response? get() = responses.firstOrNull { it.status == ResponseStatus.CHOSEN }
}

/**
 * Everything the stand-in backend holds, and its rules. All reads and changes go through [tx]
 * (one lock); each [tx] first moves time-driven things on (waves, expiry, pros, presence).
 */
class State(val knowledge: Knowledge, val places: Places, val secret: String) {
    /** Base URL of the running server; file and share URLs are built on it. */
    var baseUrl = ""
    fun now(): Instant = Instant.now().truncatedTo(ChronoUnit.MILLIS)

    private val ai = Ai(knowledge)
    private val rnd = SecureRandom()
    private var seq = 0L
    private fun next() = ++seq
    private fun token() = (1..32).map { "0123456789abcdef"[rnd.nextInt(16)] }.joinToString("")
    private fun iso(i: Instant?) = i?.toString()

    private val _users = linkedMapOf<Long, User>()
    val users: Map<Long, User> get() = _users
    private val identities = mutableMapOf<String, Long>()
    private val _sessions = linkedMapOf<String, Long>()
    val sessions: Map<String, Long> get() = _sessions
    private val codes = mutableMapOf<String, Pair<String, String?>>() // one-time code → telegram id, username
    private val _requests = linkedMapOf<Long, Request>()
    val requests: Map<Long, Request> get() = _requests
    private val _sent = mutableListOf<Pair<Long, SseEventDto>>()
    /** Every event sent, with the user it went to. */
    val sent: List<Pair<Long, SseEventDto>> get() = _sent
    /** Live feed of [sent] for the event streams. */
    val events = MutableSharedFlow<Pair<Long, SseEventDto>>(extraBufferCapacity = 1024, onBufferOverflow = BufferOverflow.DROP_OLDEST)

    fun <T> tx(block: State.() -> T): T = synchronized(this) { sweep(now()); block() }

    fun userByLogin(login: String): User? = identities["test:$login"]?.let(_users::get)

    private fun emit(userId: Long, event: SseEventDto) {
        // Each event carries the time it was sent, so the same change twice is two events.
        val e = if (event.at == null) event.copy(at = iso(now())) else event
        _sent += userId to e
        events.tryEmit(userId to e)
    }

    private fun updated(userId: Long, r: Request) = emit(userId, SseEventDto("request.updated", r.id, state = r.state, wave = r.wave))

    // ---- geometry ----
    private fun distM(a: LatLon, b: LatLon): Double {
        val dLat = Math.toRadians(b.lat - a.lat)
        val dLon = Math.toRadians(b.lon - a.lon)
        val h = sin(dLat / 2) * sin(dLat / 2) + cos(Math.toRadians(a.lat)) * cos(Math.toRadians(b.lat)) * sin(dLon / 2) * sin(dLon / 2)
        return 6_371_000.0 * 2 * asin(sqrt(h))
    }

    /** Centre of the 0.004° × 0.007° cell holding the point: what others see of a point. */
    private fun coarse(p: LatLon) = LatLon(
        ((floor(p.lat / 0.004) * 0.004 + 0.002) * 1e6).roundToInt() / 1e6,
        ((floor(p.lon / 0.007) * 0.007 + 0.0035) * 1e6).roundToInt() / 1e6)

    private fun terrain(p: LatLon): Terrain = with(knowledge.waveParams) {
        if (places.cities.any { it.population >= cityMinPopulation &&
                distM(p, LatLon(it.lat, it.lon)) <= cityRadiusBaseM + cityRadiusPerSqrtM * sqrt(it.population.toDouble()) }) Terrain.CITY
        else Terrain.RURAL
    }

    private fun params(r: Request): TerrainParams = knowledge.terrainParams(r.terrain)

    private fun road(from: LatLon?, to: LatLon, speedKmh: Double): Pair<Int, Int>? = from?.let {
        val m = (distM(it, to) * knowledge.waveParams.etaFactor).roundToInt()
        m to (m / (speedKmh / 3.6)).roundToInt()
    }

    /** Where a user can be found for requests: the presence point (here / stream) or home. */
    private fun position(u: User): LatLon? = with(u.presence) {
        when (mode) {
            PresenceMode.HOME -> home
            PresenceMode.HERE -> point?.takeIf { until == null || Instant.parse(until) > now() }
            PresenceMode.STREAM -> point
            PresenceMode.OFF -> null
        }
    }

    // ---- sessions ----
    private fun signIn(identity: String, name: String, provider: AuthProvider, tg: String? = null, vk: String? = null): AuthSession {
        val old = identities[identity]?.let(_users::get)
        val u = old ?: User(next(), identity, name, provider).also {
            it.telegram = tg; it.vk = vk
            _users[it.id] = it; identities[identity] = it.id
        }
        val t = token()
        _sessions[t] = u.id
        return AuthSession(t, me(u), isNew = old == null)
    }

    fun testAuth(login: String, secret: String): AuthSession {
        if (secret != this.secret) fail(403, "forbidden", "Неверный секрет стенда")
        if (login.isBlank()) fail(400, "bad_request", "Укажите логин")
        return signIn("test:" + login.trim(), login.trim(), AuthProvider.TEST)
    }

    fun vkAuth(accessToken: String): AuthSession {
        if (accessToken.isBlank()) fail(401, "vk_failed", "Не удалось войти через VK")
        return signIn("vk:$accessToken", "Пользователь VK", AuthProvider.VK, vk = (accessToken.hashCode().toLong() and 0x7fffffff).toString())
    }

    /** The login widget's one-time code for a Telegram user (by default the nonce stands for the user). */
    fun telegramCode(nonce: String, id: String?, username: String?): String =
        token().also { codes[it] = (id ?: nonce) to username }

    fun exchange(code: String): AuthSession {
        val (id, username) = codes.remove(code) ?: fail(401, "bad_code", "Код входа недействителен или уже использован")
        return signIn("tg:$id", username ?: "Пользователь Telegram", AuthProvider.TELEGRAM, tg = username)
    }

    fun user(token: String?): User? = token?.let(_sessions::get)?.let(_users::get)?.takeIf { !it.deleted }

    fun logout(token: String?) { token?.let(_sessions::remove) }

    // ---- me ----
    fun me(u: User) = Me(
        id = u.id, displayName = u.displayName, phone = u.phone,
        vehicle = u.currentVehicle?.copy(current = true),
        vehicles = u.vehicles.map { it.copy(current = it.id == u.currentVehicleId) },
        equipment = u.currentVehicle?.equipment.orEmpty(),
        avatarUrl = avatarUrl(u), readiness = u.readiness, presence = u.presence,
        links = LinksDto(hasTelegram = u.telegram != null || u.provider == AuthProvider.TELEGRAM, hasVk = u.vk != null),
        stats = StatsDto(u.helpedCount, u.scores.takeIf { it.isNotEmpty() }?.average(), u.scores.size),
        isTest = u.provider == AuthProvider.TEST, consentGiven = u.consent,
        proApplicationStatus = u.proApplication?.let { "pending" },
    )

    private fun avatarUrl(u: User) = u.avatar?.let { "$baseUrl/files/avatar/${u.id}?v=${u.avatarVersion}" }

    fun patchMe(u: User, p: MePatch): Me {
        p.displayName?.trim()?.takeIf { it.isNotEmpty() }?.let { u.displayName = it }
        p.phone?.let { u.phone = it.trim().ifEmpty { null } }
        p.consent?.let { u.consent = it }
        return me(u)
    }

    fun deleteMe(u: User) {
        _requests.values.filter { it.requesterId == u.id && (it.state.isActive || it.state == RequestState.DRAFT) && it.state != RequestState.CONFIRMED }
            .forEach { close(it, RequestState.CANCELLED, Outcome.CANCELLED, "other") }
        u.deleted = true
        identities.remove(u.identity)
        _sessions.values.removeAll { it == u.id }
        u.displayName = "Удалённый пользователь"
        u.phone = null; u.avatar = null; u.telegram = null; u.vk = null
        u.presence = PresenceDto(); u.vehicles.clear(); u.currentVehicleId = null; u.deviceTokens.clear(); u.chat.clear()
    }

    private fun vehicleIndex(u: User, id: Long) = u.vehicles.indexOfFirst { it.id == id }.takeIf { it >= 0 }
        ?: fail(404, "not_found", "Машина не найдена")

    fun addVehicle(u: User, v: VehicleDto): Me {
        val nv = v.copy(id = next(), current = false)
        u.vehicles += nv
        if (u.currentVehicleId == null || v.current) u.currentVehicleId = nv.id
        return me(u)
    }

    fun putVehicle(u: User, id: Long, v: VehicleDto): Me {
        u.vehicles[vehicleIndex(u, id)] = v.copy(id = id, current = false)
        if (v.current) u.currentVehicleId = id
        return me(u)
    }

    fun deleteVehicle(u: User, id: Long): Me {
        u.vehicles.removeAt(vehicleIndex(u, id))
        if (u.currentVehicleId == id) u.currentVehicleId = u.vehicles.firstOrNull()?.id
        return me(u)
    }

    fun setCurrentVehicle(u: User, id: Long): Me {
        vehicleIndex(u, id)
        u.currentVehicleId = id
        return me(u)
    }

    fun putVehicleEquipment(u: User, id: Long, codes: List<String>): Me {
        val i = vehicleIndex(u, id)
        u.vehicles[i] = u.vehicles[i].copy(equipment = codes.distinct())
        return me(u)
    }

    fun putReadiness(u: User, codes: List<String>): Me {
        u.readiness = codes.distinct()
        return me(u)
    }

    fun putAvatar(u: User, bytes: ByteArray?): Me {
        u.avatar = bytes
        u.avatarVersion++
        return me(u)
    }

    fun putPresence(u: User, p: PresenceUpdate): Me {
        val old = u.presence
        val home = if (p.homeLat != null && p.homeLon != null) LatLon(p.homeLat!!, p.homeLon!!) else old.home
        val point = if (p.lat != null && p.lon != null) LatLon(p.lat!!, p.lon!!) else null
        u.presence = when (p.mode) {
            PresenceMode.OFF -> PresenceDto(PresenceMode.OFF, home)
            PresenceMode.HOME -> PresenceDto(PresenceMode.HOME, home ?: fail(400, "no_home", "Точка дома не указана"))
            PresenceMode.HERE -> PresenceDto(PresenceMode.HERE, home, point ?: fail(400, "no_point", "Укажите точку на карте"),
                p.onDutyUntil ?: iso(now().plusSeconds((p.ttlSec ?: 7200).toLong())))
            PresenceMode.STREAM -> PresenceDto(PresenceMode.STREAM, home, point ?: old.point ?: fail(400, "no_point", "Нет геопозиции"),
                intervalSec = p.intervalSec ?: old.intervalSec)
        }
        return me(u)
    }

    fun putHome(u: User, p: LatLon): Me {
        u.presence = u.presence.copy(home = p)
        return me(u)
    }

    fun deviceToken(u: User, platform: String, token: String): Me {
        u.deviceTokens[token] = platform
        return me(u)
    }

    fun history(u: User): List<HistoryItem> = _requests.values.reversed().mapNotNull { r ->
        when {
            r.requesterId == u.id && r.publishedAt != null -> HistoryItem(view(r, u), "requester")
            r.chosen?.helperId == u.id -> HistoryItem(view(r, u), "helper")
            else -> null
        }
    }

    fun applyPro(u: User, d: ProApplyDto): Me {
        if (d.name.isBlank() || d.phone.isBlank() || d.kind.isBlank()) fail(400, "bad_request", "Заполните название, вид работ, телефон и точку базы")
        u.proApplication = d
        return me(u)
    }

    fun telegramLink(u: User): String {
        val t = u.telegramLinkToken ?: token().also { u.telegramLinkToken = it }
        return "https://t.me/$BOT?start=$t"
    }

    // ---- assistant chat ----
    fun chatSend(u: User, b: ChatSend): List<ChatMessage> {
        val text = b.text?.trim()?.takeIf { it.isNotEmpty() } ?: b.action?.label ?: fail(400, "bad_request", "Пустое сообщение")
        u.chat += ChatMessage(next(), "user", text, iso(now())!!)
        val reply = ai.chat(u.chat.filter { it.role == "user" }.map { it.content }, b.action, u.currentVehicle)
        reply.failureCode?.let { u.chatFailure = it }
        u.chat += ChatMessage(next(), "assistant", reply.content, iso(now())!!, reply.actions)
        return u.chat.toList()
    }

    fun chatReset(u: User): List<ChatMessage> {
        u.chat.clear(); u.chatFailure = null
        return emptyList()
    }

    // ---- requests: views ----
    private fun request(id: Long, u: User): Request =
        _requests[id]?.takeIf { it.state != RequestState.DRAFT || it.requesterId == u.id } ?: fail(404, "not_found", "Заявка не найдена")

    private fun mine(id: Long, u: User): Request =
        request(id, u).takeIf { it.requesterId == u.id } ?: fail(403, "forbidden", "Это не ваша заявка")

    private fun side(r: Request, u: User) = r.requesterId == u.id || r.chosen?.helperId == u.id

    private fun helperView(h: User) = HelperView(h.id, h.displayName, h.currentVehicle?.copy(plate = ""),
        h.scores.takeIf { it.isNotEmpty() }?.average(), h.helpedCount, avatarUrl = avatarUrl(h), isPro = false)

    private fun contact(u: User, plate: String?) = ContactView(u.displayName, u.phone, u.telegram, u.vk, plate)

    /** Where a helper is for a request: the last track point while chosen, else the presence point. */
    private fun helperAt(r: Request, h: User) = r.track.lastOrNull()?.takeIf { r.chosen?.helperId == h.id }?.let { LatLon(it.lat, it.lon) } ?: position(h)

    private fun responseDto(r: Request, resp: Response): ResponseDto {
        val h = _users.getValue(resp.helperId)
        val road = road(helperAt(r, h), r.point, params(r).speedKmh)
        return ResponseDto(resp.id, r.id, helperView(h), resp.comment, road?.first, road?.second, resp.status, iso(resp.createdAt)!!)
    }

    private fun chatAvailable(r: Request, u: User) = r.chosen != null && side(r, u)

    /** The request as the user [u] sees it. */
    fun view(r: Request, u: User): RequestDto {
        val isMine = r.requesterId == u.id
        val chosen = r.chosen
        val isChosen = chosen?.helperId == u.id
        val exact = isMine || isChosen
        val requester = _users.getValue(r.requesterId)
        val withContact = r.state == RequestState.CHOSEN || r.state == RequestState.CONFIRMED
        val road = if (isMine) chosen?.let { road(helperAt(r, _users.getValue(it.helperId)), r.point, params(r).speedKmh) }
            else road(position(u), r.point, params(r).speedKmh)
        val remind = knowledge.waveParams.remindBeforeMin.toLong() * 60
        return RequestDto(
            id = r.id, state = r.state, wave = r.wave, terrain = r.terrain,
            point = if (exact) r.point else coarse(r.point), pointIsExact = exact,
            description = r.description, aiCard = r.card, vehicle = r.vehicle,
            requesterName = requester.displayName, requesterAvatarUrl = avatarUrl(requester),
            rewardRub = r.rewardRub,
            meetCode = r.meetCode.takeIf { isMine },
            responses = if (isMine) r.responses.map { responseDto(r, it) } else emptyList(),
            chosen = chosen?.takeIf { exact }?.let { responseDto(r, it) },
            contact = when {
                !withContact -> null
                isMine -> _users.getValue(chosen!!.helperId).let { contact(it, it.currentVehicle?.plate) }
                isChosen -> contact(requester, r.vehicle.plate)
                else -> null
            },
            myResponse = r.responses.firstOrNull { it.helperId == u.id }?.let { responseDto(r, it) },
            pros = if (isMine) r.pros else emptyList(),
            photos = r.photos.map { PhotoDto(it.id, it.kind, "$baseUrl/files/photo/${it.id}") },
            outcome = r.outcome, cancelReason = r.cancelReason,
            unverified = (r.rewardRub ?: 0) >= knowledge.waveParams.rewardSuspiciousRub,
            roadDistanceM = road?.first, etaS = road?.second,
            createdAt = iso(r.createdAt)!!, publishedAt = iso(r.publishedAt), closedAt = iso(r.closedAt),
            shareUrl = r.shareToken?.takeIf { isMine }?.let { "$baseUrl/r/$it" },
            completedByMe = u.id in r.completed, myReviewGiven = u.id in r.reviews,
            isMine = isMine, isChosenHelper = isChosen,
            expiresAt = iso(r.expiresAt), extendAvailableAt = iso(r.expiresAt?.minusSeconds(remind)),
            prosAvailableAt = iso(r.publishedAt?.plusSeconds(knowledge.waveParams.prosManualMin.toLong() * 60)),
            prosCalled = r.prosCalled,
            chatAvailable = chatAvailable(r, u), chatClosesAt = iso(r.chatClosesAt?.takeIf { chatAvailable(r, u) }),
        )
    }

    fun view(id: Long, u: User): RequestDto = view(request(id, u), u)

    // My own draft or live request; else the live one I was chosen to help (its track takes my points).
    fun active(u: User): RequestDto? = (_requests.values.lastOrNull {
        it.requesterId == u.id && (it.state == RequestState.DRAFT || it.state.isActive)
    } ?: _requests.values.lastOrNull { it.state.isActive && it.chosen?.helperId == u.id })?.let { view(it, u) }

    fun inbox(u: User): List<InboxItem> = _requests.values.reversed().filter { r ->
        u.id in r.dispatched && (r.state == RequestState.OPEN || (r.state.isActive && r.chosen?.helperId == u.id))
    }.map { InboxItem(view(it, u), it.dispatched.getValue(u.id)) }

    fun aiDialog(id: Long, u: User): List<AiMessage> = mine(id, u).dialog.toList()

    // ---- requests: draft ----
    fun createDraft(u: User, d: DraftCreate): RequestDto {
        val vehicle = (d.vehicleId?.let { id -> u.vehicles.firstOrNull { it.id == id } } ?: u.currentVehicle)
            ?: fail(400, "vehicle_required", "Укажите автомобиль — по нему вас узнают на обочине")
        if (d.description.isBlank()) fail(400, "bad_request", "Опишите, что случилось")
        if (_requests.values.any { it.requesterId == u.id && it.state.isActive }) fail(409, "active_exists", "У вас уже есть активная заявка")
        _requests.values.filter { it.requesterId == u.id && it.state == RequestState.DRAFT }
            .forEach { close(it, RequestState.CANCELLED, Outcome.CANCELLED, "changed") }
        val point = LatLon(d.lat, d.lon)
        var card = ai.card(d.description, vehicle)
        val fromChat = u.chatFailure?.takeIf { d.fromChat }
        if (fromChat != null && card.confidence != Confidence.HIGH) card = ai.cardFor(fromChat, d.description, vehicle)
        val r = Request(next(), u.id, point, terrain(point), d.description.trim(), vehicle.copy(current = false), card, now())
        r.dialog += AiMessage("user", r.description, iso(r.createdAt)!!)
        r.dialog += AiMessage("assistant", ai.summary(card), iso(r.createdAt)!!)
        _requests[r.id] = r
        return view(r, u)
    }

    fun answer(id: Long, u: User, text: String): AnswerResult {
        val r = mine(id, u)
        if (r.state.isClosed) fail(409, "closed", "Заявка уже закрыта")
        if (text.isBlank()) fail(400, "bad_request", "Пустой ответ")
        r.dialog += AiMessage("user", text.trim(), iso(now())!!)
        val reply = if (r.state == RequestState.DRAFT && !r.manual) {
            r.answers += text.trim()
            r.card = if (ai.isYes(text) && r.card.failureCode != null) ai.cardFor(r.card.failureCode, r.description, r.vehicle)
                else ai.card(r.description + "\n" + r.answers.joinToString("\n"), r.vehicle)
            ai.summary(r.card)
        } else ai.answer(text, r.card.failureCode, r.vehicle)
        r.dialog += AiMessage("assistant", reply, iso(now())!!)
        return AnswerResult(view(r, u), reply)
    }

    fun manual(id: Long, u: User, m: ManualCard): RequestDto {
        val r = mine(id, u)
        if (r.state.isClosed) fail(409, "closed", "Заявка уже закрыта")
        if (m.failureCode != Knowledge.OTHER && knowledge.failure(m.failureCode) == null) fail(400, "bad_request", "Неизвестный тип проблемы")
        r.card = ai.cardFor(m.failureCode, r.description, r.vehicle, m.equipmentNeeded)
        r.manual = true
        return view(r, u)
    }

    fun movePoint(id: Long, u: User, p: LatLon): RequestDto {
        val r = mine(id, u)
        if (r.state != RequestState.DRAFT) fail(409, "not_draft", "Точку можно поменять только до отправки заявки")
        r.point = p
        r.terrain = terrain(p)
        return view(r, u)
    }

    fun publish(id: Long, u: User, rewardRub: Int?): RequestDto {
        val r = mine(id, u)
        if (r.state != RequestState.DRAFT) fail(409, "not_draft", "Заявка уже отправлена")
        if (r.card.moderation == Moderation.OFFTOPIC && r.card.failureCode == null)
            fail(422, "offtopic", "Похоже, это не про поломку на дороге. Опишите, что случилось с автомобилем")
        val t = now()
        r.rewardRub = rewardRub?.takeIf { it > 0 }
        r.state = RequestState.OPEN
        r.publishedAt = t
        r.expiresAt = t.plusSeconds(LIFETIME_MIN * 60)
        step(r, t)
        return view(r, u)
    }

    fun uploadPhoto(id: Long, u: User, kind: PhotoKind, bytes: ByteArray, contentType: String): PhotoDto {
        val r = request(id, u)
        val allowed = if (kind == PhotoKind.REQUEST) r.requesterId == u.id else r.chosen?.helperId == u.id
        if (!allowed) fail(403, "forbidden", "Нет доступа к заявке")
        val p = Photo(next(), kind, bytes, contentType)
        r.photos += p
        if (r.requesterId != u.id) updated(r.requesterId, r)
        return PhotoDto(p.id, kind, "$baseUrl/files/photo/${p.id}")
    }

    fun photo(id: Long): Photo? = _requests.values.firstNotNullOfOrNull { r -> r.photos.firstOrNull { it.id == id } }

    // ---- requests: open → chosen → confirmed → done ----
    fun respond(id: Long, u: User, comment: String?): RequestDto {
        val r = request(id, u)
        if (r.requesterId == u.id) fail(400, "own_request", "Нельзя откликнуться на свою заявку")
        if (r.state != RequestState.OPEN) fail(409, "not_open", "Заявка уже не ищет помощника")
        val old = r.responses.firstOrNull { it.helperId == u.id }
        if (old?.status == ResponseStatus.REJECTED) fail(409, "rejected", "Выбран другой помощник")
        val resp = old ?: Response(next(), u.id, null, ResponseStatus.PENDING, now()).also { r.responses += it }
        resp.comment = comment?.trim()?.ifEmpty { null }
        resp.status = ResponseStatus.PENDING
        resp.createdAt = now()
        emit(r.requesterId, SseEventDto("response.new", r.id, resp.id, r.state, status = resp.status))
        return view(r, u)
    }

    fun withdraw(id: Long, u: User): RequestDto {
        val r = request(id, u)
        val resp = r.responses.firstOrNull { it.helperId == u.id && it.status != ResponseStatus.WITHDRAWN }
            ?: fail(404, "no_response", "Отклика нет")
        if (r.state.isClosed) fail(409, "closed", "Заявка уже закрыта")
        val wasChosen = resp.status == ResponseStatus.CHOSEN
        resp.status = ResponseStatus.WITHDRAWN
        if (wasChosen) reopen(r)
        // The requester's request changed either way: its list of responses, or its state too.
        updated(r.requesterId, r)
        return view(r, u)
    }

    private fun reopen(r: Request) {
        r.state = RequestState.OPEN
        r.meetCode = null
        r.completed.clear()
        r.track.clear()
    }

    fun choose(id: Long, u: User, responseId: Long): RequestDto {
        val r = mine(id, u)
        if (r.state != RequestState.OPEN) fail(409, "not_open", "Помощник уже выбран или заявка закрыта")
        val resp = r.responses.firstOrNull { it.id == responseId && it.status == ResponseStatus.PENDING }
            ?: fail(409, "response_gone", "Отклик уже неактуален")
        resp.status = ResponseStatus.CHOSEN
        r.state = RequestState.CHOSEN
        r.meetCode = "%04d".format(rnd.nextInt(10_000))
        emit(resp.helperId, SseEventDto("response.status", r.id, resp.id, r.state, status = resp.status))
        r.responses.filter { it.status == ResponseStatus.PENDING }.forEach { updated(it.helperId, r) }
        return view(r, u)
    }

    fun unchoose(id: Long, u: User): RequestDto {
        val r = mine(id, u)
        val resp = r.chosen?.takeIf { r.state == RequestState.CHOSEN } ?: fail(409, "not_chosen", "Помощник не выбран")
        resp.status = ResponseStatus.REJECTED
        reopen(r)
        emit(resp.helperId, SseEventDto("response.status", r.id, resp.id, r.state, status = resp.status))
        return view(r, u)
    }

    fun confirmCode(id: Long, u: User, code: String): RequestDto {
        val r = request(id, u)
        if (r.chosen?.helperId != u.id) fail(403, "forbidden", "Вас не выбрали помощником")
        if (r.state != RequestState.CHOSEN) fail(409, "not_chosen", "Встреча уже подтверждена или заявка закрыта")
        if (code.trim() != r.meetCode) fail(422, "wrong_code", "Код не совпадает — уточните его у пострадавшего")
        r.state = RequestState.CONFIRMED
        updated(r.requesterId, r)
        return view(r, u)
    }

    fun complete(id: Long, u: User, result: String): RequestDto {
        val r = request(id, u)
        if (!side(r, u)) fail(403, "forbidden", "Нет доступа к заявке")
        if (r.state != RequestState.CONFIRMED) fail(409, "not_confirmed", "Завершить можно после подтверждения встречи")
        if (result != "helped" && result != "not_helped") fail(400, "bad_request", "Неизвестный итог")
        r.completed[u.id] = result
        val helper = _users.getValue(r.chosen!!.helperId)
        if (r.requesterId in r.completed && helper.id in r.completed) {
            val helped = r.completed.getValue(r.requesterId) == "helped"
            close(r, RequestState.DONE, if (helped) Outcome.HELPED else null)
            // Names the request, so the helper's open card still reloads when this comes right after its update.
            if (helped) { helper.helpedCount++; emit(helper.id, SseEventDto("me.updated", r.id)) }
        } else updated(if (u.id == r.requesterId) helper.id else r.requesterId, r)
        return view(r, u)
    }

    fun review(id: Long, u: User, rv: ReviewDto): RequestDto {
        val r = request(id, u)
        val chosen = r.chosen
        if (!side(r, u) || chosen == null) fail(403, "forbidden", "Нет доступа к заявке")
        if (!r.state.isClosed) fail(409, "not_closed", "Отзыв можно оставить после завершения")
        if (u.id in r.reviews) fail(409, "review_given", "Отзыв уже оставлен")
        if (rv.score !in 1..5) fail(400, "bad_request", "Оценка — от 1 до 5")
        r.reviews[u.id] = rv
        val other = _users.getValue(if (u.id == r.requesterId) chosen.helperId else r.requesterId)
        other.scores += rv.score
        emit(other.id, SseEventDto("me.updated"))
        return view(r, u)
    }

    private fun close(r: Request, state: RequestState, outcome: Outcome?, reason: String? = null) {
        val t = now()
        r.state = state
        r.outcome = outcome
        r.cancelReason = reason
        r.closedAt = t
        r.responses.filter { it.status == ResponseStatus.PENDING }.forEach { it.status = ResponseStatus.REJECTED }
        if (r.chosen != null && r.chatClosesAt == null) r.chatClosesAt = t.plusSeconds(CHAT_AFTER_CLOSE_MIN * 60)
        (listOf(r.requesterId) + r.dispatched.keys + r.responses.map { it.helperId }).distinct().forEach { updated(it, r) }
    }

    fun cancel(id: Long, u: User, reason: String): RequestDto {
        val r = mine(id, u)
        if (r.state != RequestState.DRAFT && r.state != RequestState.OPEN && r.state != RequestState.CHOSEN)
            fail(409, "cannot_cancel", "Эту заявку уже нельзя отменить")
        close(r, RequestState.CANCELLED, Outcome.CANCELLED, reason)
        return view(r, u)
    }

    fun solvedRemotely(id: Long, u: User): RequestDto {
        val r = mine(id, u)
        if (r.state != RequestState.OPEN) fail(409, "not_open", "Заявка уже не ищет помощника")
        close(r, RequestState.SOLVED_REMOTELY, Outcome.SOLVED_REMOTELY)
        return view(r, u)
    }

    fun extend(id: Long, u: User): RequestDto {
        val r = mine(id, u)
        if (r.state != RequestState.OPEN) fail(409, "not_open", "Заявка уже не ищет помощника")
        r.expiresAt = maxOf(r.expiresAt!!, now()).plusSeconds(LIFETIME_MIN * 60)
        return view(r, u)
    }

    fun callPros(id: Long, u: User): RequestDto {
        val r = mine(id, u)
        if (r.state.isClosed || r.state == RequestState.DRAFT) fail(409, "not_open", "Заявка не активна")
        callPros(r)
        return view(r, u)
    }

    private fun callPros(r: Request) {
        r.prosCalled = true
        r.pros = pros(r.point.lat, r.point.lon, null)
            .sortedBy { if (r.card.failureCode in it.services) 0 else 1 }.take(5)
    }

    // ---- track, messages, report, share ----
    fun track(id: Long, u: User): List<TrackPoint> {
        val r = request(id, u)
        if (!side(r, u)) fail(403, "forbidden", "Нет доступа к заявке")
        return r.track.toList()
    }

    fun postTrack(id: Long, u: User, p: LatLon) {
        val r = request(id, u)
        if (r.chosen?.helperId != u.id || !r.state.isActive) fail(403, "forbidden", "Трек пишет только выбранный помощник")
        val tp = TrackPoint(p.lat, p.lon, iso(now())!!)
        r.track += tp
        emit(r.requesterId, SseEventDto("track.point", r.id, state = r.state, lat = tp.lat, lon = tp.lon, at = tp.at))
    }

    fun messages(id: Long, u: User): List<RequestMessageDto> {
        val r = request(id, u)
        if (!chatAvailable(r, u)) fail(403, "forbidden", "Переписка недоступна")
        val pair = setOf(r.requesterId, r.chosen!!.helperId)
        return r.messages.filter { setOf(it.fromId, it.toId) == pair }
            .map { RequestMessageDto(it.id, it.fromId == u.id, it.kind, it.text, iso(it.at)!!) }
    }

    fun sendMessage(id: Long, u: User, text: String, kind: String): List<RequestMessageDto> {
        val r = request(id, u)
        if (!chatAvailable(r, u)) fail(403, "forbidden", "Переписка недоступна")
        if (r.chatClosesAt?.let { it <= now() } == true) fail(409, "chat_closed", "Переписка закрыта")
        if (text.isBlank()) fail(400, "bad_request", "Пустое сообщение")
        val to = if (u.id == r.requesterId) r.chosen!!.helperId else r.requesterId
        r.messages += Message(next(), u.id, to, kind.takeIf { it in setOf("text", "quick", "voice") } ?: "text", text.trim(), now())
        emit(to, SseEventDto("message.new", r.id))
        return messages(id, u)
    }

    fun report(id: Long, u: User): RequestDto {
        val r = request(id, u)
        if (!chatAvailable(r, u)) fail(403, "forbidden", "Переписка недоступна")
        r.reports += u.id
        r.chatClosesAt = now()
        updated(if (u.id == r.requesterId) r.chosen!!.helperId else r.requesterId, r)
        return view(r, u)
    }

    fun shareUrl(id: Long, u: User): String {
        val r = mine(id, u)
        val t = r.shareToken ?: token().take(12).also { r.shareToken = it }
        return "$baseUrl/r/$t"
    }

    fun byShareToken(token: String, u: User): RequestDto =
        _requests.values.firstOrNull { it.shareToken == token }?.let { view(it, u) } ?: fail(404, "not_found", "Заявка по ссылке не найдена")

    // ---- map, pros, rewards ----
    fun nearby(u: User, at: LatLon, radiusM: Int): MapNearby {
        val helpers = _users.values.filter { it.id != u.id && !it.deleted }
            .mapNotNull { position(it)?.takeIf { p -> distM(p, at) <= radiusM } }
            .map { coarse(it).let { c -> MapPoint(c.lat, c.lon, "helper") } }
        val requests = _requests.values.filter { it.state == RequestState.OPEN && distM(it.point, at) <= radiusM }
            .map { r -> coarse(r.point).let { MapRequest(r.id, it.lat, it.lon, r.card.failureCode, r.card.urgency, r.card.title) } }
        return MapNearby(helpers, helpers.size, requests, requests.size)
    }

    fun pois(at: LatLon, radiusM: Int, kinds: Set<String>): List<MapPoi> = places.pois
        .filter { (kinds.isEmpty() || it.kind in kinds) && distM(LatLon(it.lat, it.lon), at) <= radiusM }
        .sortedBy { distM(LatLon(it.lat, it.lon), at) }

    fun pros(lat: Double, lon: Double, failureCode: String?): List<ProDto> = places.pros
        .filter { failureCode == null || failureCode in it.services }
        .map { it.copy(distanceM = distM(LatLon(lat, lon), LatLon(it.lat!!, it.lon!!)).roundToInt()) }
        .filter { it.distanceM!! <= PROS_RADIUS_M }.sortedBy { it.distanceM }

    fun reward(failureCode: String?, at: LatLon): RewardSuggestion =
        knowledge.reward(failureCode, terrain(at)).let { RewardSuggestion(it?.typicalRub, it?.hint) }

    // ---- time: waves, expiry, pros, presence ----
    private fun sweep(t: Instant) {
        _users.values.filter { it.presence.mode == PresenceMode.HERE && it.presence.until?.let { u -> Instant.parse(u) <= t } == true }
            .forEach { it.presence = PresenceDto(PresenceMode.OFF, it.presence.home); emit(it.id, SseEventDto("me.updated")) }
        _requests.values.filter { it.state == RequestState.OPEN }.forEach { step(it, t) }
    }

    /** One open request moved on to [t]: expired, next waves while nobody waits, the wave filled, pros called. */
    private fun step(r: Request, t: Instant) {
        if (t >= r.expiresAt!!) return close(r, RequestState.EXPIRED, Outcome.EXPIRED)
        val wp = knowledge.waveParams
        val waves = params(r).waves
        while (r.wave < waves.size && r.responses.none { it.status == ResponseStatus.PENDING } &&
            t >= r.publishedAt!!.plusSeconds(r.wave.toLong() * wp.sweepSec)) {
            r.wave++
            dispatch(r)
            updated(r.requesterId, r)
        }
        dispatch(r)
        if (!r.prosCalled && r.chosen == null && t >= r.publishedAt!!.plusSeconds(wp.prosAutoMin.toLong() * 60)) {
            callPros(r)
            updated(r.requesterId, r)
        }
    }

    /** Sends the request to the helpers of its current wave not reached yet: within the radius, fitting its needs. */
    private fun dispatch(r: Request) {
        val spec = params(r).waves.getOrNull(r.wave - 1) ?: return
        val room = spec.maxRecipients - r.dispatched.values.count { it == r.wave }
        if (room <= 0) return
        _users.values.asSequence()
            .filter { it.id != r.requesterId && !it.deleted && it.id !in r.dispatched }
            .mapNotNull { u -> position(u)?.let { u to distM(it, r.point) } }
            .filter { (u, d) -> d <= spec.radiusM && fits(u, r, spec.equipment) }
            .sortedBy { it.second }.take(room).toList()
            .forEach { (u, _) ->
                r.dispatched[u.id] = r.wave
                emit(u.id, SseEventDto("dispatch.new", r.id, state = r.state, wave = r.wave))
            }
    }

    /**
     * Whether a helper fits a request in a wave's equipment mode: ready for this failure (readiness
     * codes are failure codes) or carrying its equipment ("strict": all needed, "alt": any needed or
     * alternative, "any": anything marked). Towing takes readiness plus what tows this vehicle type.
     */
    private fun fits(u: User, r: Request, mode: String): Boolean {
        val have = u.currentVehicle?.equipment.orEmpty().toSet()
        val code = r.card.failureCode
        val ready = code != null && code in u.readiness
        if (knowledge.failure(code)?.needsTow == true)
            return ready && knowledge.waveParams.towBy[r.vehicle.type.db].orEmpty().let { it.isEmpty() || it.any(have::contains) }
        val needed = r.card.equipmentNeeded
        return when {
            mode == "any" || (needed.isEmpty() && knowledge.failure(code) == null) -> have.isNotEmpty() || u.readiness.isNotEmpty()
            mode == "alt" -> ready || (needed + r.card.equipmentAlt).any(have::contains)
            else -> ready || (needed.isNotEmpty() && have.containsAll(needed))
        }
    }

    companion object {
        const val BOT = "roadhelp_stand_bot"
        const val LIFETIME_MIN = 60L
        const val CHAT_AFTER_CLOSE_MIN = 120L
        const val PROS_RADIUS_M = 100_000
    }
}
