package su.selromex.elrovik.ui.screens

import androidx.compose.runtime.MutableState
import su.selromex.elrovik.data.Repo
import su.selromex.elrovik.model.Me
import su.selromex.elrovik.model.VehicleDto

/**
 * Добавляет автомобиль на сервере и открывает добавленную машину по её id
 * (0, если новую машину в ответе найти не удалось).
 */
suspend fun addVehicleAndOpen(
    current: Me, repo: Repo, vehicle: VehicleDto, openState: MutableState<Long>
) {
    // Ids are taken before the request, so the new vehicle is the one not seen before, e.g. {3, 5}
    // then {3, 5, 8} opens 8.
    val beforeIds = current.vehicles.mapNotNull { it.id }.toSet()
    val after = repo.api.addVehicle(vehicle)
    repo.setMe(after)
    // A new entry without an id also yields 0.
    val newId = after.vehicles.firstOrNull { it.id !in beforeIds }?.id ?: 0L
    openState.value = newId
}
