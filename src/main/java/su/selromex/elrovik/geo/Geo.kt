package su.selromex.elrovik.geo

import su.selromex.elrovik.model.LatLon
import kotlin.math.PI
import kotlin.math.asin
import kotlin.math.cos
import kotlin.math.floor
import kotlin.math.roundToInt
import kotlin.math.sin
import kotlin.math.sqrt

/**
 * Геолокация и расчёт расстояния.
 */
object Geo {
    private const val EARTH_R = 6_371_000.0 // метры
    const val LAT_CELL = 0.004
    const val LON_CELL = 0.007

    /** Центр крупной ячейки сетки, в которую попадает точка. */
    fun coarse(lat: Double, lon: Double): LatLon {
        // floor snaps to the cell's lower edge, negatives included, then adds half a cell, e.g.
        // 55.7512 / 0.004 → 13937 → 55.748 + 0.002 = 55.75.
        val clat = floor(lat / LAT_CELL) * LAT_CELL + LAT_CELL / 2.0
        val clon = floor(lon / LON_CELL) * LON_CELL + LON_CELL / 2.0
        return LatLon(round6(clat), round6(clon))
    }

    fun coarse(p: LatLon): LatLon = coarse(p.lat, p.lon)

    /** Дистанция между двумя точками по формуле гаверсинуса, в метрах. */
    fun haversineM(lat1: Double, lon1: Double, lat2: Double, lon2: Double): Double {
        val dLat = getRad(lat2 - lat1)
        val dLon = getRad(lon2 - lon1)
        val a = sin(dLat / 2) * sin(dLat / 2) +
            cos(getRad(lat1)) * cos(getRad(lat2)) *
            sin(dLon / 2) * sin(dLon / 2)
        val c = 2 * asin(sqrt(a))
        return EARTH_R * c
    }

    fun haversineM(a: LatLon, b: LatLon): Double = haversineM(a.lat, a.lon, b.lat, b.lon)

    /** Форматирование дистанции: "3,2 км" / "840 м" / null → "—". */
    fun formatDistance(m: Int?): String {
        if (m == null) return "—"
        if (m < 1000) return "$m м"
        val km = m / 1000.0
        // Under 10 km keeps one decimal with a comma, e.g. 3249 m → 32.49 → 32 → "3,2 км".
        return if (km < 10) {
            ((km * 10).roundToInt() / 10.0).toString().replace('.', ',') + " км"
        } else {
            "${km.roundToInt()} км"
        }
    }

    /** ETA от секунд: "~N мин" / "~N ч M мин" / null → "—". */
    fun formatEta(s: Int?): String {
        if (s == null) return "—"
        if (s < 60) return "~1 мин"
        if (s < 3600) return "~${(s / 60.0).roundToInt()} мин"
        // Integer division truncates, e.g. 5430 s → "~1 ч 30 мин".
        return "~${s / 3600} ч ${(s % 3600) / 60} мин"
    }

    /**
     * Шаг к цели со скоростью meters за тик. Если цель ближе — телепорт.
     */
    fun moveTowards(a: LatLon, b: LatLon, meters: Double): LatLon {
        val d = haversineM(a, b)
        // Returning the target avoids overshooting it and dividing by zero.
        if (d <= meters || d == 0.0) return b
        val k = meters / d
        // Interpolates degrees linearly by the fraction k of the haversine distance.
        return LatLon(a.lat + (b.lat - a.lat) * k, a.lon + (b.lon - a.lon) * k)
    }

    private fun round6(v: Double): Double = ((v * 1_000_000).roundToInt()) / 1_000_000.0

    private fun getRad(deg: Double): Double = deg * PI / 180.0
}
