/*
 * Lazily builds one API client and repository; platform must be set before api or repo is first
 * read.
 */
package su.selromex.elrovik.di

import su.selromex.elrovik.BuildInfo
import su.selromex.elrovik.api.ElroVikApi
import su.selromex.elrovik.data.Repo
import su.selromex.elrovik.platform.PlatformServices

/** Простое место сборки зависимостей (без DI-фреймворка). */
object AppDependencies {
    lateinit var platform: PlatformServices

    val api: ElroVikApi by lazy {
        // A system property, when set, overrides the built-in base URL.
        ElroVikApi(System.getProperty("elrovik.api") ?: BuildInfo.API_BASE_URL) { platform.savedToken }
    }

    val repo: Repo by lazy { Repo(api, platform) }
}
