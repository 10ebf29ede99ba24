package su.selromex.elrovik.ui.screens

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import su.selromex.elrovik.data.Repo
import su.selromex.elrovik.model.Me
import su.selromex.elrovik.model.VehicleDto

internal suspend fun saveVehicle(
    me: Me,
    repo: Repo,
    vehicleState: MutableState<VehicleDto>,
    step: MutableIntState,
) {
    // With an existing vehicle id it is updated in place; without one, a new vehicle is added.
    val vId = me.vehicle?.id
    if (vId != null) {
        repo.setMe(repo.api.putVehicle(vId, vehicleState.value))
    } else {
        // A newly added vehicle gets only this one field changed; the rest keep their current values
        repo.setMe(repo.api.addVehicle(vehicleState.value.copy(current = true)))
    }
    // Step 1 is reached only if the save returned without throwing.
    step.intValue = 1
}
