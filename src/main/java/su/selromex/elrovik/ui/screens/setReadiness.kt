package su.selromex.elrovik.ui.screens

import su.selromex.elrovik.data.Repo

/** Сохраняет список готовности на сервере */
suspend fun setReadiness(repo: Repo, next: List<String>) {
    // repo.me takes the server's reply rather than next itself.
    repo.setMe(repo.api.putReadiness(next))
}
