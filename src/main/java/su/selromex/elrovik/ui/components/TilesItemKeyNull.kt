package su.selromex.elrovik.ui.components

// Default item key: no explicit key for any item.
object TilesItemKeyNull : (Any?) -> Any? {
    /**
     * Ignores the item, so every item gets a null key.
     */
    override fun invoke(item: Any?): Any? = null
}
