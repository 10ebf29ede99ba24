// Stand-in for the RuStore push SDK's messaging service
// (ru.rustore.sdk.pushclient.messaging.service.RuStoreMessagingService): an Android Service whose
// subclass gets new tokens and messages. Nothing sends any; a message handed to onMessageReceived is
// delivered as written.
package ru.rustore.sdk.pushclient.messaging.service

import android.app.Service
import android.content.Intent
import android.os.IBinder
import ru.rustore.sdk.pushclient.messaging.model.RemoteMessage

abstract class RuStoreMessagingService : Service() {

    open fun onNewToken(token: String) {}

    open fun onMessageReceived(message: RemoteMessage) {}

    override fun onBind(intent: Intent?): IBinder? = null
}
