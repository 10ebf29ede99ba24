/*
 * Publishes the draft with the entered reward and opens the published request's screen.
 */
package su.selromex.elrovik.ui.screens

import androidx.compose.runtime.MutableState
import androidx.navigation.NavHostController
import su.selromex.elrovik.data.Repo
import su.selromex.elrovik.model.RequestDto

internal suspend fun publishDraft(repo: Repo, dto: RequestDto, nav: NavHostController, reward: MutableState<String>) {
    // Reward text that isn't a whole number, such as an empty field or "12.5", is sent as null.
    val published = repo.api.publish(dto.id, reward.value.toIntOrNull())
    repo.setActive(published)
    nav.navigate("request/${published.id}") { popUpTo("map") }
}
