/*
 * Declares the device capabilities that shared code relies on. Suspend calls return the position,
 * the push token and the result of the notification request. Callback methods deliver speech text,
 * photo bytes and login tokens later. Properties report what is allowed or available right now.
 */
package su.selromex.elrovik.platform

import su.selromex.elrovik.model.ClientKind
import su.selromex.elrovik.model.LatLon

/** Платформенные возможности, нужные общему коду. */
interface PlatformServices {
    suspend fun currentPosition(): LatLon?
    /**
     * Nullable, so callers must handle the case where there is no token.
     */
    suspend fun pushToken(): String?
    suspend fun requestNotifications(): Boolean
    /** Слушать речь → partial/final через onResult. Возвращает «остановить». */
    fun listen(onResult: (text: String, isFinal: Boolean) -> Unit, onEnd: () -> Unit): () -> Unit
    /**
     * The callback takes a nullable array, so callers must handle a null result.
     */
    fun pickPhoto(onBytes: (ByteArray?) -> Unit)
    fun share(url: String, text: String)
    fun openUrl(url: String)
    fun dial(phone: String)
    /**
     * The token is handed back through the callback and may be null.
     */
    fun loginVk(onToken: (String?) -> Unit)
    fun loginTelegram(url: String)
    /**
     * The interval is in seconds.
     */
    fun startStream(intervalSec: Int)
    fun stopStream()
    /** Сохранённый вход. */
    var savedToken: String?
    val client: ClientKind
    /** Разрешён ли доступ к геолокации. */
    val locationAllowed: Boolean
    val notificationsAllowed: Boolean
    val pushAvailable: Boolean
    val speechAvailable: Boolean
}
