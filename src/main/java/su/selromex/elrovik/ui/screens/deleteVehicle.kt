package su.selromex.elrovik.ui.screens

import androidx.compose.runtime.MutableState
import su.selromex.elrovik.data.Repo
import su.selromex.elrovik.model.VehicleDto

/** Удаляет машину с сервера и закрывает открытую машину */
suspend fun deleteVehicle(repo: Repo, vehicle: VehicleDto, openState: MutableState<Long>) {
    repo.setMe(repo.api.deleteVehicle(vehicle.id!!))
    // Reached only if the delete call returns; a thrown error leaves the vehicle open.
    openState.value = 0L
}
