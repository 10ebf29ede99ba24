/*
 * Requests notification permission and registers push only if it is granted.
 */
package su.selromex.elrovik.ui.screens

import androidx.compose.runtime.MutableState
import su.selromex.elrovik.data.Repo
import su.selromex.elrovik.platform.PlatformServices

internal suspend fun enableNotifications(services: PlatformServices, repo: Repo, notificationsOn: MutableState<Boolean>) {
    notificationsOn.value = services.requestNotifications()
    // The flag is set first, so a failing registerPush leaves it true.
    if (notificationsOn.value) repo.registerPush()
}
