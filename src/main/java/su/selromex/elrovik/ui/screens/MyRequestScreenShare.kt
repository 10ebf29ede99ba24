/*
 * Fetches a share link for request id and passes it to the platform share call with a title.
 */
package su.selromex.elrovik.ui.screens

import su.selromex.elrovik.data.Repo
import su.selromex.elrovik.model.RequestDto
import su.selromex.elrovik.platform.PlatformServices
import su.selromex.elrovik.ui.strings.Strings

internal suspend fun shareRequest(repo: Repo, id: Long, platform: PlatformServices, request: RequestDto) {
    val link = repo.api.share(id).url
    // The title falls back to the appName string when the AI card has no title.
    platform.share(link, request.aiCard.title ?: Strings.get("appName"))
}
