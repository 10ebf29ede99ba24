package su.selromex.elrovik.ui.screens

import su.selromex.elrovik.data.Repo

/**
 * A deleteMe failure reaches the caller, and the session stays.
 */
internal suspend fun deleteMeAndLogout(repo: Repo) {
    // Logs out only once the account is deleted.
    repo.api.deleteMe()
    repo.logout()
}
