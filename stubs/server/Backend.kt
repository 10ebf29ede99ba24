/*
 * Serves the app's HTTP routes from one in-memory State. Each handler reads its body or path
 * parameters, runs its work inside state.tx and hands the result to answer, which gives 204 for
 * null, an ApiError's status and ErrorPayload, and 400 for a malformed body or a missing or
 * unparsable parameter, rethrowing other exceptions. Routes wrapped in authed first look up the
 * user from the Bearer token and answer 401 when none matches. The events route opens one SSE
 * stream per caller: a connected event on subscribe, then only the state.events entries paired
 * with that user's id.
 */
package su.selromex.elrovik.server

import io.ktor.http.ContentType
import io.ktor.http.HttpHeaders
import io.ktor.http.HttpStatusCode
import io.ktor.http.content.PartData
import io.ktor.http.content.forEachPart
import io.ktor.serialization.kotlinx.json.json
import io.ktor.server.application.Application
import io.ktor.server.application.install
import io.ktor.server.cio.CIO
import io.ktor.server.engine.EmbeddedServer
import io.ktor.server.engine.embeddedServer
import io.ktor.server.plugins.BadRequestException
import io.ktor.server.plugins.contentnegotiation.ContentNegotiation
import io.ktor.server.request.receive
import io.ktor.server.request.receiveMultipart
import io.ktor.server.response.respond
import io.ktor.server.response.respondBytes
import io.ktor.server.response.respondRedirect
import io.ktor.server.response.respondText
import io.ktor.server.routing.RoutingContext
import io.ktor.server.routing.delete
import io.ktor.server.routing.get
import io.ktor.server.routing.patch
import io.ktor.server.routing.post
import io.ktor.server.routing.put
import io.ktor.server.routing.routing
import io.ktor.server.sse.SSE
import io.ktor.server.sse.SSEServerContent
import io.ktor.sse.ServerSentEvent
import io.ktor.utils.io.toByteArray
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.filter
import kotlinx.coroutines.flow.onSubscription
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import kotlinx.serialization.SerializationException
import kotlinx.serialization.json.Json
import su.selromex.elrovik.model.AnswerDto
import su.selromex.elrovik.model.CancelDto
import su.selromex.elrovik.model.ChatSend
import su.selromex.elrovik.model.ChooseDto
import su.selromex.elrovik.model.CodeDto
import su.selromex.elrovik.model.CodeExchange
import su.selromex.elrovik.model.CodesDto
import su.selromex.elrovik.model.CompleteDto
import su.selromex.elrovik.model.DeviceTokenDto
import su.selromex.elrovik.model.DraftCreate
import su.selromex.elrovik.model.ErrorPayload
import su.selromex.elrovik.model.Knowledge
import su.selromex.elrovik.model.LatLon
import su.selromex.elrovik.model.ManualCard
import su.selromex.elrovik.model.MePatch
import su.selromex.elrovik.model.PhotoKind
import su.selromex.elrovik.model.PresenceUpdate
import su.selromex.elrovik.model.ProApplyDto
import su.selromex.elrovik.model.PublishDto
import su.selromex.elrovik.model.RespondDto
import su.selromex.elrovik.model.ReviewDto
import su.selromex.elrovik.model.SendMessageDto
import su.selromex.elrovik.model.SseEventDto
import su.selromex.elrovik.model.ShareDto
import su.selromex.elrovik.model.TelegramLinkDto
import su.selromex.elrovik.model.TestAuth
import su.selromex.elrovik.model.VehicleDto
import su.selromex.elrovik.model.VersionInfo
import su.selromex.elrovik.model.VkIdAuth
import java.security.MessageDigest

/**
 * Stand-in for the operator's API server (and its Telegram login page): a small in-memory
 * backend on 127.0.0.1 serving the HTTP surface the app calls. Settings (JVM system properties):
 * `elrovik.server.port` (0 = any free port), `elrovik.server.secret` (test-login stand secret,
 * default "stand"). Data: knowledge.json and places.json beside this file (test class path).
 */
object Backend {
    private val json = Json { ignoreUnknownKeys = true; explicitNulls = false; encodeDefaults = true }

    /** All the backend holds; read it inside `state.tx { … }`. */
    val state: State by lazy {
        val text = resource("/knowledge.json")
        val hash = MessageDigest.getInstance("SHA-1").digest(text.toByteArray()).joinToString("") { "%02x".format(it) }
        State(json.decodeFromString<Knowledge>(text).copy(hash = hash), json.decodeFromString(resource("/places.json")),
            System.getProperty("elrovik.server.secret") ?: "stand")
    }

    private var url: String? = null
    private var server: EmbeddedServer<*, *>? = null

    private fun resource(name: String) = Backend::class.java.getResource(name)!!.readText()

    /** Starts the server once per JVM (again on the same port after [stop]) and gives its base URL, `http://127.0.0.1:<port>`. */
    @Synchronized
    fun start(): String {
        if (server != null) return url!!
        val port = url?.substringAfterLast(':')?.toInt() ?: System.getProperty("elrovik.server.port")?.toIntOrNull() ?: 0
        val s = embeddedServer(CIO, host = "127.0.0.1", port = port) { module() }
        s.start(wait = false)
        server = s
        val bound = runBlocking { s.engine.resolvedConnectors().first().port }
        return "http://127.0.0.1:$bound".also { url = it; state.baseUrl = it }
    }

    /** Takes the server down, state kept, until the next [start]: the app then finds it unreachable. */
    @Synchronized
    fun stop() { server?.stop(0, 0); server = null }

    private fun RoutingContext.bearer() = call.request.headers[HttpHeaders.Authorization]?.removePrefix("Bearer ")?.trim()
    private fun RoutingContext.id() = call.parameters["id"]!!.toLong()
    private fun RoutingContext.double(name: String) = call.parameters[name]!!.toDouble()

    /** Answers with the block's value as JSON (null → 204), an ApiError as its ErrorPayload, a bad body as 400. */
    private suspend inline fun <reified T : Any> RoutingContext.answer(block: () -> T?) {
        val result = try {
            block()
        } catch (e: ApiError) {
            return call.respond(HttpStatusCode.fromValue(e.status), ErrorPayload(e.error, e.message))
        } catch (e: Exception) {
            if (e !is BadRequestException && e !is SerializationException && e !is IllegalArgumentException && e !is NullPointerException && e !is NoSuchElementException) throw e
            return call.respond(HttpStatusCode.BadRequest, ErrorPayload("bad_request", "Неверный запрос"))
        }
        if (result == null) call.respond(HttpStatusCode.NoContent) else call.respond(result)
    }

    /** As [answer], for a signed-in user only (401 otherwise). */
    private suspend inline fun <reified T : Any> RoutingContext.authed(block: (User) -> T?) = answer {
        block(state.tx { user(bearer()) } ?: throw ApiError(401, "unauthorized", "Войдите снова"))
    }

    /** The multipart part "file": its bytes and content type. */
    private suspend fun RoutingContext.file(): Pair<ByteArray, String> {
        var file: Pair<ByteArray, String>? = null
        call.receiveMultipart().forEachPart { part ->
            if (part is PartData.FileItem && part.name == "file")
                file = part.provider().toByteArray() to (part.contentType?.toString() ?: "image/jpeg")
            part.dispose()
        }
        return file ?: throw ApiError(400, "no_file", "Файл не получен")
    }

    private fun sse(e: SseEventDto) = ServerSentEvent(json.encodeToString(SseEventDto.serializer(), e), e.type)

    private fun Application.module() {
        install(ContentNegotiation) { json(json) }
        install(SSE)
        launch { while (true) { delay(1000); state.tx { } } }
        routing {
            // ---- sessions ----
            get("api/version") { answer { VersionInfo("1.0.0", state.knowledge.hash, "test", State.BOT) } }
            post("api/auth/test") { answer { val b = call.receive<TestAuth>(); state.tx { testAuth(b.login, b.secret) } } }
            post("api/auth/vk/id") { answer { val b = call.receive<VkIdAuth>(); state.tx { vkAuth(b.accessToken) } } }
            post("api/auth/exchange") { answer { val b = call.receive<CodeExchange>(); state.tx { exchange(b.code) } } }
            post("api/auth/logout") { answer { state.tx { logout(bearer()) }; mapOf("status" to "ok") } }
            // Telegram's login widget: signs the user in with Telegram and hands the app a one-time code.
            get("auth/telegram/widget") {
                val nonce = call.parameters["nonce"]
                if (nonce.isNullOrBlank()) return@get call.respondText("Нет nonce", status = HttpStatusCode.BadRequest)
                val code = state.tx { telegramCode(nonce, call.parameters["id"], call.parameters["username"]) }
                call.respondRedirect("elrovik://auth?code=$code")
            }
            get("files/avatar/{id}") {
                val bytes = state.tx { users[id()]?.avatar } ?: return@get call.respond(HttpStatusCode.NotFound)
                call.respondBytes(bytes, ContentType.Image.JPEG)
            }
            get("files/photo/{id}") {
                val p = state.tx { photo(id()) } ?: return@get call.respond(HttpStatusCode.NotFound)
                call.respondBytes(p.bytes, ContentType.parse(p.contentType))
            }

            // ---- me ----
            get("api/me") { authed { u -> state.tx { me(u) } } }
            patch("api/me") { authed { u -> val b = call.receive<MePatch>(); state.tx { patchMe(u, b) } } }
            delete("api/me") { authed { u -> state.tx { deleteMe(u) }; mapOf("status" to "ok") } }
            post("api/me/vehicles") { authed { u -> val b = call.receive<VehicleDto>(); state.tx { addVehicle(u, b) } } }
            put("api/me/vehicles/{id}") { authed { u -> val b = call.receive<VehicleDto>(); state.tx { putVehicle(u, id(), b) } } }
            delete("api/me/vehicles/{id}") { authed { u -> state.tx { deleteVehicle(u, id()) } } }
            post("api/me/vehicles/{id}/current") { authed { u -> state.tx { setCurrentVehicle(u, id()) } } }
            put("api/me/vehicles/{id}/equipment") { authed { u -> val b = call.receive<CodesDto>(); state.tx { putVehicleEquipment(u, id(), b.codes) } } }
            put("api/me/avatar") { authed { u -> val (bytes, _) = file(); state.tx { putAvatar(u, bytes) } } }
            delete("api/me/avatar") { authed { u -> state.tx { putAvatar(u, null) } } }
            put("api/me/readiness") { authed { u -> val b = call.receive<CodesDto>(); state.tx { putReadiness(u, b.codes) } } }
            put("api/me/presence") { authed { u -> val b = call.receive<PresenceUpdate>(); state.tx { putPresence(u, b) } } }
            put("api/me/home") { authed { u -> val b = call.receive<LatLon>(); state.tx { putHome(u, b) } } }
            post("api/me/device-token") { authed { u -> val b = call.receive<DeviceTokenDto>(); state.tx { deviceToken(u, b.platform, b.token) } } }
            get("api/me/history") { authed { u -> state.tx { history(u) } } }
            post("api/me/pro") { authed { u -> val b = call.receive<ProApplyDto>(); state.tx { applyPro(u, b) } } }
            post("api/me/telegram-link") { authed { u -> TelegramLinkDto(state.tx { telegramLink(u) }) } }

            // ---- knowledge, map, pros, rewards ----
            get("api/knowledge") { authed { state.knowledge } }
            get("api/map/pois") {
                authed {
                    val kinds = call.parameters["kinds"].orEmpty().split(',').map { it.trim() }.filter { it.isNotEmpty() }.toSet()
                    state.tx { pois(LatLon(double("lat"), double("lon")), call.parameters["radiusM"]?.toInt() ?: 5000, kinds) }
                }
            }
            get("api/map/nearby") { authed { u -> state.tx { nearby(u, LatLon(double("lat"), double("lon")), call.parameters["radiusM"]?.toInt() ?: 5000) } } }
            get("api/pros") { authed { state.tx { pros(double("lat"), double("lon"), call.parameters["failureCode"]?.ifBlank { null }) } } }
            get("api/rewards/suggest") { authed { state.tx { reward(call.parameters["failureCode"], LatLon(double("lat"), double("lon"))) } } }

            // ---- assistant chat ----
            get("api/chat") { authed { u -> state.tx { u.chat.toList() } } }
            post("api/chat") { authed { u -> val b = call.receive<ChatSend>(); state.tx { chatSend(u, b) } } }
            delete("api/chat") { authed { u -> state.tx { chatReset(u) } } }

            // ---- requests ----
            post("api/requests/draft") { authed { u -> val b = call.receive<DraftCreate>(); state.tx { createDraft(u, b) } } }
            get("api/requests/active") { authed { u -> state.tx { active(u) } } }
            get("api/requests/{id}") { authed { u -> state.tx { view(id(), u) } } }
            get("api/requests/{id}/card") { authed { u -> state.tx { view(id(), u) } } }
            get("api/requests/{id}/ai") { authed { u -> state.tx { aiDialog(id(), u) } } }
            post("api/requests/{id}/answer") { authed { u -> val b = call.receive<AnswerDto>(); state.tx { answer(id(), u, b.text) } } }
            put("api/requests/{id}/manual") { authed { u -> val b = call.receive<ManualCard>(); state.tx { manual(id(), u, b) } } }
            put("api/requests/{id}/point") { authed { u -> val b = call.receive<LatLon>(); state.tx { movePoint(id(), u, b) } } }
            post("api/requests/{id}/publish") { authed { u -> val b = call.receive<PublishDto>(); state.tx { publish(id(), u, b.rewardRub) } } }
            post("api/requests/{id}/photos") {
                authed { u ->
                    val kind = PhotoKind.fromDb(call.parameters["kind"] ?: "request")
                    val (bytes, type) = file()
                    state.tx { uploadPhoto(id(), u, kind, bytes, type) }
                }
            }
            post("api/requests/{id}/responses") { authed { u -> val b = call.receive<RespondDto>(); state.tx { respond(id(), u, b.comment) } } }
            delete("api/requests/{id}/responses/mine") { authed { u -> state.tx { withdraw(id(), u) } } }
            post("api/requests/{id}/choose") { authed { u -> val b = call.receive<ChooseDto>(); state.tx { choose(id(), u, b.responseId) } } }
            post("api/requests/{id}/unchoose") { authed { u -> state.tx { unchoose(id(), u) } } }
            post("api/requests/{id}/confirm-code") { authed { u -> val b = call.receive<CodeDto>(); state.tx { confirmCode(id(), u, b.code) } } }
            post("api/requests/{id}/complete") { authed { u -> val b = call.receive<CompleteDto>(); state.tx { complete(id(), u, b.result) } } }
            post("api/requests/{id}/reviews") { authed { u -> val b = call.receive<ReviewDto>(); state.tx { review(id(), u, b) } } }
            post("api/requests/{id}/cancel") { authed { u -> val b = call.receive<CancelDto>(); state.tx { cancel(id(), u, b.reason) } } }
            post("api/requests/{id}/solved-remotely") { authed { u -> state.tx { solvedRemotely(id(), u) } } }
            post("api/requests/{id}/extend") { authed { u -> state.tx { extend(id(), u) } } }
            post("api/requests/{id}/pros") { authed { u -> state.tx { callPros(id(), u) } } }
            get("api/requests/{id}/track") { authed { u -> state.tx { track(id(), u) } } }
            post("api/requests/{id}/track") { authed { u -> val b = call.receive<LatLon>(); state.tx { postTrack(id(), u, b) }; mapOf("status" to "ok") } }
            get("api/requests/{id}/messages") { authed { u -> state.tx { messages(id(), u) } } }
            post("api/requests/{id}/messages") { authed { u -> val b = call.receive<SendMessageDto>(); state.tx { sendMessage(id(), u, b.text, b.kind) } } }
            post("api/requests/{id}/report") { authed { u -> state.tx { report(id(), u) } } }
            get("api/requests/{id}/share") { authed { u -> ShareDto(state.tx { shareUrl(id(), u) }) } }
            get("api/r/{token}") { authed { u -> state.tx { byShareToken(call.parameters["token"]!!, u) } } }
            get("api/inbox") { authed { u -> state.tx { inbox(u) } } }

            // ---- events: the user's SSE stream ----
            get("api/events") {
                val u = state.tx { user(bearer()) }
                    ?: return@get call.respond(HttpStatusCode.Unauthorized, ErrorPayload("unauthorized", "Войдите снова"))
                call.respond(SSEServerContent(call, {
                    state.events.onSubscription { send(sse(SseEventDto("connected"))) }
                        .filter { it.first == u.id }.collect { send(sse(it.second)) }
                }))
            }
        }
    }
}
