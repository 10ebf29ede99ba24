/*
 * Is the entry point to this module's bundled resources. readBytes and getUri both prefix the
 * caller's relative path with the module's composeResources folder. The nested objects only serve
 * as receivers for the generated per-kind accessors, such as Res.font.rubik_bold.
 */
package elrovik.composeapp.generated.resources

import org.jetbrains.compose.resources.InternalResourceApi
import org.jetbrains.compose.resources.getResourceUri
import org.jetbrains.compose.resources.readResourceBytes

public object Res {
  @OptIn(InternalResourceApi::class)
  public suspend fun readBytes(path: String): ByteArray =
      readResourceBytes("composeResources/elrovik.composeapp.generated.resources/" + path)

  @OptIn(InternalResourceApi::class)
  public fun getUri(path: String): String =
      getResourceUri("composeResources/elrovik.composeapp.generated.resources/" + path)

  public object drawable

  public object font

  public object string

  public object array

  public object plurals
}
