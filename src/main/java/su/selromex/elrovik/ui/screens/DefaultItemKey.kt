/*
 * A key function that ignores its item and always returns null.
 */
package su.selromex.elrovik.ui.screens

private data object DefaultItemKey : (Any?) -> Any? {
    override fun invoke(item: Any?): Any? = null
}
