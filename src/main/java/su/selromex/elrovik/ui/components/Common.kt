/*
 * Shared Compose pieces for the app's screens: Tabler icons built from path strings, a searchable
 * failure picker, selectable tile grids, a single-choice row that changes layout by measured
 * width, vehicle, avatar and badge displays, dialogs, review and completion controls, and helpers
 * that format rewards and distances. Most components take values and report user actions through
 * callbacks without keeping the selection themselves. FailurePicker, StepsSection and
 * ReviewSection keep small local state with remember. Several build on each other: EquipmentTiles
 * groups items and hands each group to Tiles, which draws TablerIcon, ChoiceRow falls back to
 * ButtonGroup, StateBadge combines stateLabel and stateColor, and ReviewSection uses Section and
 * Stars. All visible text comes from Strings by key.
 */
package su.selromex.elrovik.ui.components

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.FlowRowScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.foundation.lazy.grid.items
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.ExposedDropdownMenuBox
import androidx.compose.material3.ExposedDropdownMenuDefaults
import androidx.compose.material3.FilterChip
import androidx.compose.material3.FilterChipDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.LocalContentColor
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedCard
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.SegmentedButton
import androidx.compose.material3.SegmentedButtonDefaults
import androidx.compose.material3.SingleChoiceSegmentedButtonRow
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.StrokeJoin
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.graphics.vector.PathParser
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.rememberTextMeasurer
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import coil3.compose.AsyncImage

import su.selromex.elrovik.geo.Geo
import su.selromex.elrovik.model.EquipmentItem
import su.selromex.elrovik.model.Knowledge
import su.selromex.elrovik.model.RequestDto
import su.selromex.elrovik.model.RequestState
import su.selromex.elrovik.model.Urgency
import su.selromex.elrovik.model.VehicleDto
import su.selromex.elrovik.model.VehicleHints
import su.selromex.elrovik.ui.icons.TablerIcons
import su.selromex.elrovik.ui.strings.Strings
import su.selromex.elrovik.ui.theme.Secondary
import su.selromex.elrovik.ui.theme.danger
import su.selromex.elrovik.ui.theme.muted
import su.selromex.elrovik.ui.theme.success
import su.selromex.elrovik.ui.theme.warning

/** Иконка Tabler по имени: «-filled» рисуются заливкой, остальные — контуром. Неизвестное имя — ничего. */
@Composable
fun TablerIcon(name: String, modifier: Modifier = Modifier.size(24.dp), tint: Color = LocalContentColor.current) {
    // An unknown name returns before anything is emitted, so the icon takes no space and the
    // modifier is not applied.
    val paths = TablerIcons.paths[name] ?: return
    // Keyed only on the name, so the path strings are parsed once and reused across
    // recompositions. Changing the tint or modifier does not rebuild the vector.
    val vector = remember(name) {
        val filled = name.endsWith("-filled")
        // The 24 by 24 viewport matches the 24 dp default size, so path coordinates map one to one
        // at that size and scale at other sizes.
        val builder = ImageVector.Builder(name, 24.dp, 24.dp, 24f, 24f)
        for (d in paths) {
            val nodes = PathParser().parsePathString(d).toNodes()
            // Black is only a base color, because Icon applies the tint over the whole vector.
            // Filled icons are filled, and outline icons get a 2-unit round-capped stroke.
            if (filled) builder.addPath(nodes, fill = SolidColor(Color.Black))
            else builder.addPath(
                nodes,
                stroke = SolidColor(Color.Black),
                strokeLineWidth = 2f,
                strokeLineCap = StrokeCap.Round,
                strokeLineJoin = StrokeJoin.Round
            )
        }
        builder.build()
    }
    // The content description is null, so the icon is treated as decorative.
    Icon(vector, null, modifier, tint)
}

/** Выбор неисправности с поиском; дополнительные пункты без кода идут в начале, с кодом — в конце. */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun FailurePicker(
    knowledge: Knowledge,
    value: String?,
    category: String? = null,
    extra: List<Pair<String?, String>> = emptyList(),
    label: String? = null,
    onChange: (String?) -> Unit
) {
    // The query is separate from the value and appears in the field only while the menu is open.
    var expanded by remember { mutableStateOf(false) }
    var query by remember { mutableStateOf("") }
    // The label comes from the failure knowledge first, then from a matching extra entry (a null
    // value matches an extra with a null code), and falls back to an em dash.
    val title = knowledge.failure(value)?.title ?: extra.firstOrNull { it.first == value }?.second ?: "\u2014"
    // Opening the menu clears the query, so each opening starts from the full list.
    ExposedDropdownMenuBox(expanded, { expanded = it; if (it) query = "" }) {
        // Closed, the field shows the resolved title. Open, it shows the query, and typing also
        // opens the menu.
        OutlinedTextField(
            if (expanded) query else title,
            { query = it; expanded = true },
            modifier = Modifier.menuAnchor().fillMaxWidth(),
            label = label?.let { { Text(it) } },
            placeholder = { Text(Strings.get("failure.search")) },
            trailingIcon = { ExposedDropdownMenuDefaults.TrailingIcon(expanded) },
            singleLine = true
        )
        ExposedDropdownMenu(expanded, { expanded = false }) {
            // The search runs on each recomposition of the open menu with the current query and
            // category, and keeps each result's code and title.
            val found = knowledge.searchFailures(query, category).map { it.code to it.title }
            // With a blank query, extras without a code come first, then the search results, then
            // extras with a code. For example, extras [(null, "Unknown"), ("x", "Other")] give
            // Unknown, results, Other. A non-blank query hides all extras.
            val options: List<Pair<String?, String>> =
                if (query.isBlank()) extra.filter { it.first == null } + found + extra.filter { it.first != null }
                else found
            // Choosing an item closes the menu. The query stays until the next opening clears it.
            for ((optionCode, optionTitle) in options) {
                // The menu is collapsed before onChange runs.
                DropdownMenuItem({ Text(optionTitle) }, { expanded = false; onChange(optionCode) })
            }
        }
    }
}

/**
 * Shows the steps numbered inside a Section, first collapsed to three with a button that reveals
 * the rest.
 */
@Composable
fun StepsSection(title: String, steps: List<String>) {
    // An empty list renders nothing, not even the card.
    if (steps.isEmpty()) return
    // Keyed on the steps, so a new list starts collapsed again.
    var expanded by remember(steps) { mutableStateOf(false) }
    Section(title) {
        // Numbering starts at 1.
        for ((i, s) in (if (expanded) steps else steps.take(3)).withIndex()) Text("${i + 1}. $s")
        // With 5 steps, steps 1 to 3 show and the button carries the count 2. With three or fewer
        // steps there is no button. Once expanded, the list has no way to collapse.
        if (!expanded && steps.size > 3) TextButton({ expanded = true }) {
            Text(Strings.format("steps.more", steps.size - 3))
        }
    }
}

/** Оборудование плитками, по группам с заголовками. */
@Composable
fun EquipmentTiles(items: List<EquipmentItem>, selected: Set<String>, onToggle: (String) -> Unit) {
    Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
        // LinkedHashMap keeps groups in order of first appearance, and items keep input order
        // within a group. For example, a(g1), b(g2), c(g1) gives g1: [a, c] and g2: [b].
        val byGroup = LinkedHashMap<String, MutableList<EquipmentItem>>()
        for (item in items) byGroup.getOrPut(item.group) { mutableListOf() }.add(item)
        for ((group, list) in byGroup) {
            // The group header is looked up by a key built from the group name.
            Text(
                Strings.get("equipment.group.$group"),
                color = muted,
                style = MaterialTheme.typography.titleSmall
            )
            // Each group gets its own grid. If a code repeats, associate keeps the last icon for
            // it.
            Tiles(
                list.map { it.code to it.title },
                selected,
                onToggle,
                icons = list.associate { it.code to it.icon })
        }
    }
}

/** Плитки с переключением выбора; `icons` — имя иконки Tabler по коду. */
@Composable
fun Tiles(
    items: List<Pair<String, String>>,
    selected: Set<String>,
    onToggle: (String) -> Unit,
    icons: Map<String, String?> = emptyMap()
) {
    // высота ограничена, дальше сетка прокручивается
    LazyVerticalGrid(
        columns = GridCells.Adaptive(140.dp),
        modifier = Modifier.heightIn(max = 600.dp),
        verticalArrangement = Arrangement.spacedBy(8.dp),
        horizontalArrangement = Arrangement.spacedBy(8.dp),
    ) {
        // Codes are the grid item keys, so they must be unique within one list.
        items(items, key = { it.first }) { (code, label) ->
            val icon = icons[code]
            // The chip holds no state. It looks selected only while its code is in the set, so the
            // caller must update the set in onToggle.
            FilterChip(
                selected = code in selected,
                onClick = { onToggle(code) },
                leadingIcon = if (icon != null) {
                    { TablerIcon(icon, Modifier.size(FilterChipDefaults.IconSize)) }
                } else null,
                label = { Text(label) })
        }
    }
}

/** Ряд кнопок с переносом на следующую строку. */
@OptIn(ExperimentalLayoutApi::class)
@Composable
fun ButtonGroup(modifier: Modifier = Modifier, content: @Composable FlowRowScope.() -> Unit) {
    // The full width is added to the caller's modifier, with 8 dp between items and 6 dp between
    // wrapped rows.
    FlowRow(
        modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.spacedBy(8.dp),
        verticalArrangement = Arrangement.spacedBy(6.dp),
        content = content
    )
}

/**
 * Выбор одного из лейблов: сегментированная строка, если все лейблы помещаются по ширине, иначе чипы с переносом.
 */
@OptIn(ExperimentalMaterial3Api::class, ExperimentalLayoutApi::class)
@Composable
fun ChoiceRow(labels: List<String>, selectedIndex: Int, onSelect: (Int) -> Unit) {
    // Label widths are measured with labelLarge, matching the text style used to decide the
    // layout.
    val measurer = rememberTextMeasurer()
    val style = MaterialTheme.typography.labelLarge
    val density = LocalDensity.current
    BoxWithConstraints(Modifier.fillMaxWidth()) {
        // The widest label is in pixels. maxOf throws on an empty list, so labels must not be
        // empty.
        val widest = labels.maxOf { measurer.measure(it, style).size.width }
        // Each segment is budgeted as the widest label plus 40 dp, since segments share the width
        // equally. For example, a 60 dp widest label and 3 labels need 300 dp, so the row fits at
        // 320 dp but falls back to chips at 280 dp.
        val fits = with(density) { (widest.toDp() + 40.dp) * labels.size <= maxWidth }
        if (fits) {
            SingleChoiceSegmentedButtonRow(Modifier.fillMaxWidth()) {
                // itemShape rounds only the outer corners of the first and last segments. The
                // empty icon keeps the selected segment from showing a checkmark.
                labels.forEachIndexed { i, _ ->
                    SegmentedButton(
                        selected = i == selectedIndex,
                        onClick = { onSelect(i) },
                        shape = SegmentedButtonDefaults.itemShape(i, labels.size),
                        icon = {}
                    ) { Text(labels[i], maxLines = 1) }
                }
            }
        } else {
            // The fallback chips wrap onto further rows instead of shrinking.
            ButtonGroup {
                labels.forEachIndexed { i, _ ->
                    FilterChip(
                        selected = i == selectedIndex,
                        onClick = { onSelect(i) },
                        label = { Text(labels[i]) })
                }
            }
        }
    }
}

/** Цветной кружок по названию цвета («чёрный» → ⚫). Если цвет не распознан, ничего не рисуется. */
@Composable
fun ColorDot(name: String, size: Dp = 14.dp) {
    // An unrecognized color name draws nothing and leaves no gap in the row.
    val hex = VehicleHints.hexFor(name) ?: return
    // The hex text is parsed as base 16 and ORed with 0xFF000000 to force full opacity. For
    // example, "#1A2B3C" becomes 0xFF1A2B3C.
    Box(
        Modifier
            .size(size)
            .background(Color(hex.removePrefix("#").toLong(16) or 0xFF000000), CircleShape)
            .border(1.dp, MaterialTheme.colorScheme.outline, CircleShape)
    )
}

/** Машина одной строкой: кружок цвета, марка, модель, цвет и номер, затем суффикс. */
@Composable
fun VehicleLine(
    v: VehicleDto,
    suffix: String = "",
    color: Color = muted,
) {
    // The dot and the text are centered vertically, 6 dp apart.
    Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(6.dp)) {
        ColorDot(v.color)
        // trim removes the stray space when make or plate is blank. The suffix is added after the
        // trim, so its own leading space is kept.
        Text("${v.make} ${v.model}, ${v.color} ${v.plate}".trim() + suffix, color = color)
    }
}

@Composable
fun Avatar(url: String?, name: String, size: Dp = 40.dp) {
    // The circle background shows behind the initial, and shows while the image loads.
    Box(
        Modifier
            .size(size)
            .background(MaterialTheme.colorScheme.secondaryContainer, CircleShape),
        contentAlignment = Alignment.Center,
    ) {
        // With a URL, the image is cropped to fill the circle. Otherwise the first character of
        // the name is shown in upper case. An empty name leaves only the circle.
        if (url != null) {
            AsyncImage(
                model = url,
                contentDescription = name,
                modifier = Modifier
                    .fillMaxSize()
                    .clip(CircleShape),
                contentScale = ContentScale.Crop
            )
        } else {
            Text(
                name.take(1).uppercase(),
                color = MaterialTheme.colorScheme.onSecondaryContainer,
                fontWeight = FontWeight.Bold
            )
        }
    }
}

@Composable
fun Chip(text: String, color: Color = MaterialTheme.colorScheme.secondary) {
    // A 999 dp corner radius makes a pill at any height, and the background is the text color at
    // 12% alpha.
    Text(
        text,
        modifier = Modifier
            .background(color.copy(alpha = 0.12f), RoundedCornerShape(999.dp))
            .padding(horizontal = 10.dp, vertical = 4.dp),
        color = color,
        style = MaterialTheme.typography.labelMedium
    )
}

/**
 * An open request shows its response count when it has responses. A chosen request tells apart the
 * case where isChosenHelper is true. Every other state uses a key built from its db name.
 */
fun stateLabel(r: RequestDto): String = when (r.state) {
    RequestState.OPEN -> if (r.responses.isNotEmpty()) Strings.format(
        "my.state.responses",
        r.responses.size
    ) else Strings.get("my.state.open")
    RequestState.CHOSEN -> if (r.isChosenHelper) Strings.get("my.state.chosen.helper") else Strings.get(
        "my.state.chosen"
    )
    else -> Strings.get("my.state.${r.state.db}")
}

/**
 * Open requests get the secondary color, chosen, confirmed and done get success, and all other
 * states, expired and cancelled included, get muted.
 */
fun stateColor(s: RequestState) = when (s) {
    RequestState.OPEN -> Secondary
    RequestState.CHOSEN, RequestState.CONFIRMED, RequestState.DONE -> success
    RequestState.EXPIRED, RequestState.CANCELLED -> muted
    else -> muted
}

/**
 * The label and the color are both derived from the same request, so they always agree.
 */
@Composable
fun StateBadge(r: RequestDto) =
    Text(stateLabel(r), color = stateColor(r.state), fontWeight = FontWeight.SemiBold, style = MaterialTheme.typography.labelLarge)

@Composable
fun UrgencyChip(urgency: Urgency?) {
    // A null urgency draws nothing.
    if (urgency == null) return
    Chip(
        Strings.get("create.urgency.${urgency.db}"), when (urgency) {
            // HIGH maps to danger and MEDIUM to warning. Every other urgency maps to success.
            Urgency.HIGH -> danger; Urgency.MEDIUM -> warning; else -> success
        })
}

@Composable
fun Section(title: String, content: @Composable ColumnScope.() -> Unit) {
    // The card fills the width, with 14 dp padding and 8 dp between the title and each child.
    OutlinedCard(Modifier.fillMaxWidth()) {
        Column(Modifier.padding(14.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
            Text(title, style = MaterialTheme.typography.titleMedium)
            content()
        }
    }
}

/**
 * A centered spinner with 24 dp of padding, filling the width.
 */
@Composable
fun Loading() = Box(
    Modifier
        .fillMaxWidth()
        .padding(24.dp), contentAlignment = Alignment.Center
) { CircularProgressIndicator() }

@Composable
fun ConfirmDialog(
    text: String, ok: String, dismiss: String, onDismiss: () -> Unit, onOk: () -> Unit
) {
    // Tapping outside the dialog and the dismiss button both call only onDismiss.
    AlertDialog(
        onDismissRequest = onDismiss, confirmButton = {
        TextButton({
            // Confirming closes the dialog first, then runs onOk.
            onDismiss(); onOk()
        }) { Text(ok) }
    }, dismissButton = {
        TextButton(
            onDismiss
        ) { Text(dismiss) }
    }, text = { Text(text) })
}

@Composable
fun ReviewSection(onSend: (Int, String?) -> Unit) {
    // The rating starts at 5 and the text starts empty. Both live only in this composition.
    var rating by remember { mutableIntStateOf(5) }
    var text by remember { mutableStateOf("") }
    Section(Strings.get("my.review")) {
        // Stars update the local rating directly.
        Stars(rating) { rating = it }
        OutlinedTextField(
            text,
            { text = it }, modifier = Modifier.fillMaxWidth(),
            placeholder = { Text(Strings.get("my.review.placeholder")) }
        )
        // The text is trimmed, and blank text is sent as null. For example, "  " becomes null and
        // " ok " becomes "ok". The button is always enabled.
        Button({ onSend(rating, text.trim().ifBlank { null }) }) { Text(Strings.get("my.review.send")) }
    }
}

@OptIn(ExperimentalLayoutApi::class)
@Composable
fun CompleteButtons(onComplete: (outcome: String) -> Unit) {
    // weight(1f) makes the two buttons share the row's width equally when they fit on one line.
    ButtonGroup {
        // The outcome is passed as the literal strings "helped" or "not_helped".
        Button({ onComplete("helped") }, modifier = Modifier.weight(1f)) { Text(Strings.get("my.complete.helped")) }
        OutlinedButton(
            { onComplete("not_helped") }, modifier = Modifier.weight(1f)
        ) { Text(Strings.get("my.complete.notHelped")) }
    }
}

/**
 * Fills the width with at least 48 dp of height.
 */
@Composable
fun PrimaryButton(text: String, enabled: Boolean = true, onClick: () -> Unit) =
    Button(onClick, modifier = Modifier
        .fillMaxWidth()
        .heightIn(min = 48.dp), enabled = enabled) {
        Text(text)
    }

/**
 * Same size rules as PrimaryButton, in outlined style.
 */
@Composable
fun SecondaryButton(text: String, enabled: Boolean = true, onClick: () -> Unit) =
    OutlinedButton(onClick, modifier = Modifier
        .fillMaxWidth()
        .heightIn(min = 48.dp), enabled = enabled) { Text(text) }

@Composable
fun Stars(value: Int, onChange: (Int) -> Unit) {
    // The stars are laid out left to right in one row.
    Row(verticalAlignment = Alignment.Top, horizontalArrangement = Arrangement.Start) {
        // Tapping star i sets the rating to i, so the UI can never set 0. Stars up to the value
        // are highlighted, so value 3 shows three warning stars and two muted ones.
        for (i in 1..5) TextButton({ onChange(i) }) {
            Text(
                "★", color = if (i <= value) warning else muted, fontSize = 26.sp
            )
        }
    }
}

/**
 * Null and 0 both read as free. Any other amount goes into the rub format.
 */
fun fmtReward(r: Int?) =
    if (r == null || r == 0) Strings.get("common.free") else Strings.format("common.rub", r)

/**
 * Distance and ETA are formatted separately by Geo, including their null values, then joined into
 * one string.
 */
fun distanceEta(m: Int?, s: Int?) =
    Strings.format("helper.distance", Geo.formatDistance(m), Geo.formatEta(s))
