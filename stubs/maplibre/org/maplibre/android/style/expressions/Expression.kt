// Stand-in for MapLibre's style expressions (org.maplibre.android.style.expressions.Expression):
// an operator and its arguments, kept as given; nothing evaluates them.
package org.maplibre.android.style.expressions

class Expression private constructor(val operator: String, val arguments: List<Any>) {
    companion object {
        fun get(key: String) = Expression("get", listOf(key))
        fun eq(compareOne: Expression, compareTwo: String) = Expression("==", listOf(compareOne, compareTwo))
    }
}
