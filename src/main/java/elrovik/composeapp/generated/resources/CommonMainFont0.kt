/*
 * Holds the four Rubik font resources as lazily created values: each init_ function runs once, on
 * first read, and that result is then shared by the collector map and the Res.font accessors.
 */
package elrovik.composeapp.generated.resources

import org.jetbrains.compose.resources.FontResource
import org.jetbrains.compose.resources.InternalResourceApi

@OptIn(InternalResourceApi::class)
internal object CommonMainFont0 {
  public val rubik_bold: FontResource by 
      lazy { init_rubik_bold() }

  public val rubik_medium: FontResource by 
      lazy { init_rubik_medium() }

  public val rubik_regular: FontResource by 
      lazy { init_rubik_regular() }

  public val rubik_semibold: FontResource by 
      lazy { init_rubik_semibold() }
}
