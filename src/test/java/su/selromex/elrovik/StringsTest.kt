package su.selromex.elrovik

import org.junit.Assert.assertEquals
import org.junit.Test
import su.selromex.elrovik.ui.strings.Strings

/** Strings.format: the positional placeholders every counted or filled-in label goes through. */
class StringsTest {
    @Test fun formatFillsNumberedPlaceholdersAndLeavesTheRest() {
        assertEquals("Рядом ждут помощи: 3 · готовы помочь: 5", Strings.format("map.nearby.both", 3, 5))
        assertEquals("3,2 км · ~5 мин", Strings.format("helper.distance", "3,2 км", "~5 мин"))
        // A placeholder with no argument stays as written; an extra argument is ignored.
        assertEquals("Помог 4 раз · рейтинг %2\$s", Strings.format("profile.stats", 4))
        assertEquals("Ещё 2", Strings.format("steps.more", 2, "x"))
        // An unknown key comes back as the key.
        assertEquals("no.such.key", Strings.format("no.such.key", 1))
        assertEquals("no.such.key", Strings["no.such.key"])
    }
}
