/*
 * Holds four integer level constants, numbered 0 to 3 in declaration order.
 */
package su.selromex.elrovik.model

object AiLevel {
    const val PRIMARY = 0
    const val BACKUP = 1
    const val RULES = 2
    const val MANUAL = 3
}
