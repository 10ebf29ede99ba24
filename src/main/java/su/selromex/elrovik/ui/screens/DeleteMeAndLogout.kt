package su.selromex.elrovik.ui.screens

import su.selromex.elrovik.data.Repo

/**
 * A deleteMe failure is dropped, so callers cannot tell whether deletion happened.
 */
internal suspend fun deleteMeAndLogout(repo: Repo) {
    // Logs out even when deleting the account failed.
    runCatching { repo.api.deleteMe() }
    repo.logout()
}
