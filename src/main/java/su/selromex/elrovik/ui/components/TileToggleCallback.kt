/*
 * Function object that passes one tile's code to a toggle handler.
 */
package su.selromex.elrovik.ui.components

internal class TileToggleCallback(
    private val onToggle: (String) -> Unit,
    private val code: String,
) : () -> Unit {
    override fun invoke() {
        onToggle(code)
    }
}
