/*
 * Cancels the draft on the server with the reason "changed", clears the active request, then
 * leaves the screen.
 */
package su.selromex.elrovik.ui.screens

import androidx.navigation.NavHostController
import su.selromex.elrovik.data.Repo
import su.selromex.elrovik.model.RequestDto

internal suspend fun cancelDraft(repo: Repo, dto: RequestDto, nav: NavHostController) {
    repo.api.cancel(dto.id, "changed")
    repo.setActive(null)
    nav.popBackStack()
}
