/*
 * Saves one vehicle's equipment list on the server, then stores the returned user data.
 */
package su.selromex.elrovik.ui.screens

import su.selromex.elrovik.data.Repo
import su.selromex.elrovik.model.VehicleDto

/** Сохраняет доп.оборудование конкретной машины */
suspend fun setVehicleEquipment(repo: Repo, vehicle: VehicleDto, equipment: List<String>) {
    // The vehicle must already have a non-null id.
    repo.setMe(repo.api.putVehicleEquipment(vehicle.id!!, equipment))
}
