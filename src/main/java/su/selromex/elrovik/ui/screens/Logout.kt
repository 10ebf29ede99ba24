/*
 * Ends the session through repo.logout; any failure it throws reaches the caller.
 */
package su.selromex.elrovik.ui.screens

import su.selromex.elrovik.data.Repo

private suspend fun logout(repo: Repo) {
    repo.logout()
}
