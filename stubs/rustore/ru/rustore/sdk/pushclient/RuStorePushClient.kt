// Stand-in for the RuStore push SDK client (ru.rustore.sdk.pushclient.RuStorePushClient), not the
// real SDK: only the members the app calls. No push service is reached, so no token is ever issued.
package ru.rustore.sdk.pushclient

import android.app.Application
import ru.rustore.sdk.pushclient.common.logger.DefaultLogger

object RuStorePushClient {

    fun init(application: Application, projectId: String, logger: DefaultLogger) {}

    /** A token request that has already failed. */
    fun getToken(): Task<String> = Task(IllegalStateException("no push service in this build"))
}

/** Stand-in for the SDK's task: a result that is already settled, handed to listeners as they are added. */
class Task<T>(private val error: Throwable) {

    fun addOnSuccessListener(listener: (T) -> Unit): Task<T> = this

    fun addOnFailureListener(listener: (Throwable) -> Unit): Task<T> {
        listener(error)
        return this
    }
}
