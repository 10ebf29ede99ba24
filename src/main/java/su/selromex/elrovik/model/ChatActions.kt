/*
 * Groups three compile-time string constants under one object so callers share them.
 */
package su.selromex.elrovik.model

object ChatActions {
    const val CREATE = "create"
    const val PICK = "pick"
    const val SOLVED = "solved"
}
