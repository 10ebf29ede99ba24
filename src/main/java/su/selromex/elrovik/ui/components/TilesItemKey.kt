package su.selromex.elrovik.ui.components

import kotlin.jvm.functions.Function1
import kotlin.jvm.internal.Lambda

class TilesItemKey(
    private val key: Function1<Any?, Any?>,
    private val items: List<Any?>,
) : Lambda<Any?>(1), Function1<Int, Any?> {
    /**
     * Index-based key adapter; index must be valid for items.
     */
    override fun invoke(index: Int): Any? = key.invoke(items[index])
}
