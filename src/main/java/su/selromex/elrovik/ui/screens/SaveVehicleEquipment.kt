/*
 * Uploads the selected equipment as a list for the given vehicle and stores the returned value via
 * setMe.
 */
package su.selromex.elrovik.ui.screens

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import su.selromex.elrovik.data.Repo

internal suspend fun saveVehicleEquipment(
    vehicleId: Long?,
    repo: Repo,
    selection: MutableState<Set<String>>,
    step: MutableIntState,
) {
    // A null vehicleId skips the request, but step still becomes 2.
    if (vehicleId != null) repo.setMe(repo.api.putVehicleEquipment(vehicleId, selection.value.toList()))
    step.intValue = 2
}
