/*
 * Filters advice strings by an optional leading tag list: tags parses the bracketed prefix,
 * applies tests each tag group against a vehicle, and forVehicle keeps the passing strings with
 * the prefix removed.
 */
package su.selromex.elrovik.model

/** Советы с необязательным префиксом вида "[tag, tag]", ограничивающим, к каким ТС они относятся. */
object Tips {
    private val FUEL = setOf("petrol", "diesel", "electric", "hybrid")
    private val GEARBOX = setOf("manual", "auto")
    private val TYPE = setOf("car", "moto", "truck")
    val TAGS: Set<String> = FUEL + GEARBOX + TYPE + "trailer"

    /**
     * Matches only at the start, e.g. "[diesel, car] Check oil" captures "diesel, car".
     */
    private val prefix = Regex("""^\[([a-z, ]+)]\s*""")

    fun tags(s: String): Set<String> = prefix.find(s)?.groupValues?.get(1)
        ?.split(',')?.map { it.trim() }.orEmpty().filter { it.isNotEmpty() }.toSet()

    fun text(s: String): String = s.replace(prefix, "")

    fun applies(s: String, v: VehicleDto?): Boolean {
        val t = tags(s)
        if (t.isEmpty() || v == null) return true
        // A group restricts only when the tip names one of its values; a null fuel or gearbox
        // passes.
        t.intersect(FUEL).let { if (it.isNotEmpty() && v.fuel != null && v.fuel.db !in it) return false }
        t.intersect(GEARBOX).let {
            // Any gearbox other than MANUAL counts as auto.
            if (it.isNotEmpty() && v.gearbox != null &&
                (if (v.gearbox == Gearbox.MANUAL) "manual" else "auto") !in it
            ) return false
        }
        t.intersect(TYPE).let { if (it.isNotEmpty() && v.type.db !in it) return false }
        if ("trailer" in t && !v.trailer) return false
        return true
    }

    fun forVehicle(list: List<String>, v: VehicleDto?): List<String> =
        list.filter { applies(it, v) }.map(::text)
}
