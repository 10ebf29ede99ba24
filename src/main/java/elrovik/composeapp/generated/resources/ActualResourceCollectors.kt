/*
 * Builds the name-to-resource lookup maps attached to Res, one for each resource kind, each
 * created on first access. The drawable, string, string-array and plural maps are always empty,
 * and only the font map is filled, by _collectCommonMainFont0Resources.
 */
package elrovik.composeapp.generated.resources

import org.jetbrains.compose.resources.DrawableResource
import org.jetbrains.compose.resources.FontResource
import org.jetbrains.compose.resources.InternalResourceApi
import org.jetbrains.compose.resources.PluralStringResource
import org.jetbrains.compose.resources.StringArrayResource
import org.jetbrains.compose.resources.StringResource

@InternalResourceApi
internal val Res.allDrawableResources: Map<String, DrawableResource> by lazy {
    LinkedHashMap<String, DrawableResource>()
}

@InternalResourceApi
internal val Res.allStringResources: Map<String, StringResource> by lazy {
    LinkedHashMap<String, StringResource>()
}

@InternalResourceApi
internal val Res.allStringArrayResources: Map<String, StringArrayResource> by lazy {
    LinkedHashMap<String, StringArrayResource>()
}

@InternalResourceApi
internal val Res.allPluralStringResources: Map<String, PluralStringResource> by lazy {
    LinkedHashMap<String, PluralStringResource>()
}

@InternalResourceApi
internal val Res.allFontResources: Map<String, FontResource> by lazy {
    // A LinkedHashMap keeps the collector's insertion order, so iterating gives rubik_bold,
    // rubik_medium, rubik_regular, rubik_semibold.
    val map = LinkedHashMap<String, FontResource>()
    _collectCommonMainFont0Resources(map)
    map
}
