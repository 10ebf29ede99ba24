/*
 * Sends edited vehicle fields to the server and stores the returned user data.
 */
package su.selromex.elrovik.ui.screens

import su.selromex.elrovik.data.Repo
import su.selromex.elrovik.model.VehicleDto

/** Обновляет параметры машины на сервере */
suspend fun updateVehicle(repo: Repo, vehicle: VehicleDto, changed: VehicleDto) {
    // vehicle supplies only the id; changed supplies the new values.
    repo.setMe(repo.api.putVehicle(vehicle.id!!, changed))
}
