package su.selromex.elrovik.model

/**
 * Licence plates. The Russian form is a letter, three digits, two letters and a 2- or 3-digit
 * region (А123ВС77, А123ВС777), letters only from АВЕКМНОРСТУХ; the other form (Soviet, foreign)
 * is 4 to 12 letters and digits.
 */
object Plate {
    private const val LETTERS = "АВЕКМНОРСТУХ"
    // Latin letters that look like the Cyrillic plate letters.
    private val LATIN = "ABEKMHOPCTYX".zip(LETTERS).toMap()
    private val RU = Regex("[$LETTERS]\\d{3}[$LETTERS]{2}\\d{2,3}")
    private val OTHER = Regex("[\\p{L}\\d]{4,12}")

    /** Uppercases and drops spaces and dashes; the Russian form also maps Latin look-alikes. */
    fun normalize(s: String, other: Boolean = false): String {
        val up = s.uppercase().filter { it != ' ' && it != '-' }
        return if (other) up else up.map { LATIN[it] ?: it }.joinToString("")
    }

    fun isValid(plate: String, other: Boolean): Boolean =
        (if (other) OTHER else RU).matches(plate)
}
