/*
 * The tests are plain JVM tests of Geo's great-circle distance and of its Russian distance and ETA
 * labels, run without Android or the stand.
 */
package su.selromex.elrovik

import org.junit.Assert.assertEquals
import org.junit.Test
import su.selromex.elrovik.geo.Geo
import su.selromex.elrovik.model.LatLon

/** Distances and the distance / ETA labels of the helper and request cards. */
class GeoTest {
    @Test fun haversineMeasuresMetres() {
        assertEquals(0.0, Geo.haversineM(MOSCOW, MOSCOW), 0.0)
        // One degree of longitude on the equator is about 111,195 m, the arc length on a 6,371 km
        // sphere.
        assertEquals(111_195.0, Geo.haversineM(0.0, 0.0, 0.0, 1.0), 1.0)
        // This pair of cities is about 633 km apart, checked to within 100 m.
        assertEquals(633_020.0, Geo.haversineM(MOSCOW, LatLon(59.9343, 30.3351)), 100.0)
    }

    @Test fun distanceAndEtaLabels() {
        // A missing value, distance or ETA, shows as a dash.
        assertEquals("—", Geo.formatDistance(null))
        assertEquals("840 м", Geo.formatDistance(840))
        // Above a kilometre one decimal is kept with a comma: 3249 m gives "3,2 км".
        assertEquals("3,2 км", Geo.formatDistance(3249))
        // At 12,400 m the label drops the decimal.
        assertEquals("12 км", Geo.formatDistance(12_400))
        assertEquals("—", Geo.formatEta(null))
        // The ETA is given in seconds. 20 s still shows as one minute.
        assertEquals("~1 мин", Geo.formatEta(20))
        assertEquals("~13 мин", Geo.formatEta(780))
        // 5430 s is 90.5 minutes, shown as one hour and 30 minutes.
        assertEquals("~1 ч 30 мин", Geo.formatEta(5430))
    }
}
