/*
 * Fetches a Telegram link from the API and opens its url; a failure in either call lands in error.
 */
package su.selromex.elrovik.ui.screens

import androidx.compose.runtime.MutableState
import su.selromex.elrovik.data.Repo
import su.selromex.elrovik.platform.PlatformServices

private suspend fun openTelegramLink(services: PlatformServices, repo: Repo, error: MutableState<String?>) {
    runCatching { services.openUrl(repo.api.telegramLink().url) }.onFailure { error.value = it.message }
}
