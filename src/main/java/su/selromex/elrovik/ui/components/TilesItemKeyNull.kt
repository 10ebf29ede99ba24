package su.selromex.elrovik.ui.components

import kotlin.jvm.functions.Function1
import kotlin.jvm.internal.Lambda

// Default item key: no explicit key for any item.
object TilesItemKeyNull : Lambda<Any?>(1), Function1<Any?, Any?> {
    /**
     * Ignores the item, so every item gets a null key.
     */
    override fun invoke(item: Any?): Any? = null
}
