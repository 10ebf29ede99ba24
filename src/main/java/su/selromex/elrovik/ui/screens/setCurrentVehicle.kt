package su.selromex.elrovik.ui.screens

import su.selromex.elrovik.data.Repo
import su.selromex.elrovik.model.VehicleDto

/** Делает машину текущей и сохраняет обновлённые данные пользователя с сервера. */
suspend fun setCurrentVehicle(repo: Repo, vehicle: VehicleDto) {
    // Throws if the vehicle has no id yet, before any request is made.
    repo.setMe(repo.api.setCurrentVehicle(vehicle.id!!))
}
