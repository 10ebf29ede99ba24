package su.selromex.elrovik

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import su.selromex.elrovik.model.Plate
import su.selromex.elrovik.model.RequestState

/** The plate rules of the vehicle form, and the request states the screens branch on. */
class PlateTest {
    @Test fun plateNormalizesAndChecksBothForms() {
        // Lower case, spaces, dashes and Latin look-alikes become the Cyrillic form.
        assertEquals("А123ВС77", Plate.normalize("a 123-bc 77"))
        assertEquals("А123ВС777", Plate.normalize("А123ВС777"))
        assertTrue(Plate.isValid(Plate.normalize("a123bc77"), false))
        assertTrue(Plate.isValid("Х999УХ199", false))
        assertFalse(Plate.isValid("А12ВС77", false))    // two digits
        assertFalse(Plate.isValid("Б123ВС77", false))   // Б is no plate letter
        assertFalse(Plate.isValid("А123ВС7", false))    // one-digit region
        // The other form keeps Latin letters and takes 4 to 12 letters and digits.
        assertEquals("AB1234", Plate.normalize("ab 12-34", other = true))
        assertTrue(Plate.isValid(Plate.normalize("12-34 МОК", true), true))
        assertFalse(Plate.isValid("AB1", true))
        assertFalse(Plate.isValid("AB12#4", true))
    }

    @Test fun requestStatesAreActiveClosedOrDraft() {
        assertEquals(setOf(RequestState.OPEN, RequestState.CHOSEN, RequestState.CONFIRMED),
            RequestState.entries.filter { it.isActive }.toSet())
        assertEquals(setOf(RequestState.DONE, RequestState.SOLVED_REMOTELY, RequestState.EXPIRED, RequestState.CANCELLED),
            RequestState.entries.filter { it.isClosed }.toSet())
        assertFalse(RequestState.DRAFT.isActive || RequestState.DRAFT.isClosed)
    }
}
