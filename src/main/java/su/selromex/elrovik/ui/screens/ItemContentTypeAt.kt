/*
 * Maps a list index to its item's content type by applying contentType to items[index]; an
 * out-of-range index throws.
 */
package su.selromex.elrovik.ui.screens

private class ItemContentTypeAt(
    private val contentType: (Any) -> Any?,
    private val items: List<Any>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
