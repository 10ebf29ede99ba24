/*
 * Holds a loaded knowledge base and answers lookups over its lists. Code lookups return the first
 * matching entry. Failure search first filters by vehicle type, then matches normalized text.
 */
package su.selromex.elrovik.model

import kotlinx.serialization.Serializable

/** Загруженная база знаний. */
@Serializable
data class Knowledge(
    val hash: String = "",
    val failures: List<FailureType>,
    val equipment: List<EquipmentItem>,
    val readiness: List<ReadinessItem>,
    val checklists: List<Checklist>,
    val rewards: List<RewardHint>,
    val waveParams: WaveParams,
) {
    fun failure(code: String?): FailureType? = failures.firstOrNull { it.code == code }

    /** Поиск отказов по тексту: сначала совпадения по названию, затем по фразам. */
    fun searchFailures(query: String, vehicleType: String? = null): List<FailureType> {
        fun norm(s: String): String = s.lowercase().replace('ё', 'е')

        val q = norm(query.trim())
        // A null vehicleType skips this filter, and failures with an empty types list match every
        // vehicle.
        val base = failures.filter { vehicleType == null || it.types.isEmpty() || vehicleType in it.types }
        // A blank query returns every failure that passed the vehicle filter.
        if (q.isEmpty()) return base
        val byTitle = base.filter { norm(it.title).contains(q) }
        val byPhrase = base.filter { f -> f.phrases.any { norm(it).contains(q) } }
        // Title matches come first. distinct drops failures found both ways, so title [A] and
        // phrases [A, B] give [A, B].
        return (byTitle + byPhrase).distinct()
    }

    /**
     * An unknown code is returned as its own title.
     */
    fun equipmentTitle(code: String) = equipment.firstOrNull { it.code == code }?.title ?: code
    fun readinessTitle(code: String) = readiness.firstOrNull { it.code == code }?.title ?: code
    fun checklist(code: String?) = checklists.firstOrNull { it.code == code }

    /**
     * Prefers an exact terrain match, otherwise the first reward for that failure code regardless
     * of terrain.
     */
    fun reward(failureCode: String?, terrain: Terrain?): RewardHint? =
        rewards.firstOrNull { it.failureCode == failureCode && it.terrain == terrain }
            ?: rewards.firstOrNull { it.failureCode == failureCode }

    /**
     * Any terrain other than RURAL uses the city parameters.
     */
    fun terrainParams(t: Terrain): TerrainParams = if (t == Terrain.RURAL) waveParams.rural else waveParams.city

    companion object { const val OTHER = "other" }
}
