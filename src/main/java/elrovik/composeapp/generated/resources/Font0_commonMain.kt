/*
 * Declares the four Rubik fonts. Each init_ function builds a FontResource from a "font:" key and
 * one .ttf path under this module's composeResources folder. CommonMainFont0 caches each built
 * resource, and a Res.font extension returns that cached value. The collector registers all four
 * in the shared font map under their bare names.
 */
@file:OptIn(InternalResourceApi::class)

package elrovik.composeapp.generated.resources

import org.jetbrains.compose.resources.FontResource
import org.jetbrains.compose.resources.InternalResourceApi
import org.jetbrains.compose.resources.ResourceItem

@InternalResourceApi
internal fun _collectCommonMainFont0Resources(map: MutableMap<String, FontResource>) {
  map.put("rubik_bold", CommonMainFont0.rubik_bold)
  map.put("rubik_medium", CommonMainFont0.rubik_medium)
  map.put("rubik_regular", CommonMainFont0.rubik_regular)
  map.put("rubik_semibold", CommonMainFont0.rubik_semibold)
}

public val Res.font.rubik_bold: FontResource
  get() = CommonMainFont0.rubik_bold

/**
 * With an empty qualifier set, this one item is the font's only file, with no configuration
 * condition attached to it.
 */
internal fun init_rubik_bold(): FontResource = FontResource(
  "font:rubik_bold",
    setOf(
      ResourceItem(setOf(), "composeResources/elrovik.composeapp.generated.resources/font/rubik_bold.ttf", -1, -1),
    )
)

public val Res.font.rubik_medium: FontResource
  get() = CommonMainFont0.rubik_medium

internal fun init_rubik_medium(): FontResource = FontResource(
  "font:rubik_medium",
    setOf(
      ResourceItem(setOf(), "composeResources/elrovik.composeapp.generated.resources/font/rubik_medium.ttf", -1, -1),
    )
)

public val Res.font.rubik_regular: FontResource
  get() = CommonMainFont0.rubik_regular

internal fun init_rubik_regular(): FontResource = FontResource(
  "font:rubik_regular",
    setOf(
      ResourceItem(setOf(), "composeResources/elrovik.composeapp.generated.resources/font/rubik_regular.ttf", -1, -1),
    )
)

public val Res.font.rubik_semibold: FontResource
  get() = CommonMainFont0.rubik_semibold

internal fun init_rubik_semibold(): FontResource = FontResource(
  "font:rubik_semibold",
    setOf(
      ResourceItem(setOf(), "composeResources/elrovik.composeapp.generated.resources/font/rubik_semibold.ttf", -1, -1),
    )
)
