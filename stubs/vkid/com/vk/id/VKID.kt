// Stand-in for the VK ID sign-in SDK (com.vk.id.VKID), not the real SDK: only the members the app
// calls. No sign-in service is built in: authorize answers with the token set in the JVM system
// property `vkid.token`, or fails when it is unset or blank.
package com.vk.id

import android.content.Context
import android.os.Handler
import android.os.Looper
import androidx.lifecycle.LifecycleOwner
import com.vk.id.auth.VKIDAuthCallback

class VKID private constructor() {

    /** Answers once, on the main thread, as a sign-in screen returning to the app would. */
    fun authorize(owner: LifecycleOwner, callback: VKIDAuthCallback) {
        val token = System.getProperty("vkid.token")
        Handler(Looper.getMainLooper()).post {
            if (token.isNullOrBlank()) callback.onFail(VKIDAuthFail())
            else callback.onAuth(AccessToken(token))
        }
    }

    companion object {
        lateinit var instance: VKID
            private set

        fun init(context: Context) {
            instance = VKID()
        }
    }
}
