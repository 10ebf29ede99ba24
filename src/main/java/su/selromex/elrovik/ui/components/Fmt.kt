/*
 * Formats numbers as text: Int as at least two zero-padded digits, and Double with a fixed number
 * of decimals by rounding to whole units, ignoring locale.
 */
package su.selromex.elrovik.ui.components

import kotlin.math.abs
import kotlin.math.roundToLong

fun Int.pad2(): String = toString().padStart(2, '0')

// Formats with exactly [digits] decimal places, independent of locale.
fun Double.fixed(digits: Int): String {
    var p = 1L
    repeat(digits) { p *= 10 }
    val scaled = (abs(this) * p).roundToLong()
    val whole = scaled / p
    val frac = scaled % p
    // Rounding to zero drops the sign, so -0.004 with 2 digits gives 0.00, not -0.00.
    val sign = if (this < 0 && scaled != 0L) "-" else ""
    return sign + whole + if (digits > 0) "." + frac.toString().padStart(digits, '0') else ""
}
