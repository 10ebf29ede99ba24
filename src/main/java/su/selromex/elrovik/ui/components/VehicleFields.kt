package su.selromex.elrovik.ui.components

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.selection.toggleable
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.Checkbox
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.ExposedDropdownMenuBox
import androidx.compose.material3.ExposedDropdownMenuDefaults
import androidx.compose.material3.FilterChip
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.MenuAnchorType
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.input.KeyboardCapitalization
import androidx.compose.ui.unit.dp
import su.selromex.elrovik.model.Drive
import su.selromex.elrovik.model.Fuel
import su.selromex.elrovik.model.Gearbox
import su.selromex.elrovik.model.Plate
import su.selromex.elrovik.model.VehicleDto
import su.selromex.elrovik.model.VehicleHints
import su.selromex.elrovik.model.VehicleType
import su.selromex.elrovik.ui.strings.Strings
import su.selromex.elrovik.ui.theme.muted

/**
 * Поле цвета с палитрой: тап открывает [ExposedDropdownMenuBox] со
 * справочными цветами и значком-кружком (см. [ColorDot]). Если текущее
 * значение не попадает в палитру (свой цвет) — падаем на
 * обычное текстовое поле с автодополнением по [VehicleHints.colors].
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun ColorField(value: String, onValue: (String) -> Unit) {
    // Если значение не из палитры — прячем тап-выбор и остаёмся на обычном
    // текстовом поле: пользователь мог ввести свой цвет.
    val customColor = remember { mutableStateOf(value.isNotBlank() && VehicleHints.hexFor(value) == null) }
    // customColor is remembered once and is not keyed on value, so a later outside change to value
    // does not flip it back. Nothing here resets it to false, so once in free-text mode the field
    // stays there.
    if (customColor.value) {
        HintField(
            label = Strings.get("vehicle.color"),
            value = value,
            onValue = onValue,
            suggestions = VehicleHints.colors,
            placeholder = "белый",
            itemContent = { ColorDot(it, 18.dp) },
            filter = { VehicleHints.hexFor(it) != null },
        )
        // Skips the palette dropdown entirely for custom colors.
        return
    }
    val expanded = remember { mutableStateOf(false) }
    ExposedDropdownMenuBox(expanded = expanded.value, onExpandedChange = { expanded.value = it }) {
        // Read-only with a no-op onValueChange, so value changes only through the menu items
        // below.
        OutlinedTextField(
            value = value,
            onValueChange = {},
            modifier = Modifier.fillMaxWidth().menuAnchor(MenuAnchorType.PrimaryNotEditable),
            readOnly = true,
            label = { Text(Strings.get("vehicle.color")) },
            leadingIcon = if (VehicleHints.hexFor(value) != null) {
                { ColorDot(value, 18.dp) }
            } else {
                // A blank value also lands here, because blank never triggers customColor.
                null
            },
            trailingIcon = { ExposedDropdownMenuDefaults.TrailingIcon(expanded = expanded.value) },
            singleLine = true,
        )
        ExposedDropdownMenu(expanded = expanded.value, onDismissRequest = { expanded.value = false }) {
            VehicleHints.colors.forEach { name ->
                DropdownMenuItem(
                    text = { Text(name) },
                    onClick = { onValue(name); expanded.value = false },
                    leadingIcon = { ColorDot(name, 18.dp) },
                )
            }
            // «Иной»: закрываем меню и переходим на обычное текстовое поле,
            // чтобы пользователь ввёл свой цвет.
            DropdownMenuItem(
                text = { Text(Strings.get("vehicle.color.other")) },
                onClick = { expanded.value = false; customColor.value = true },
            )
        }
    }
}

/**
 * Поле с подсказками на основе [ExposedDropdownMenuBox]: список
 * вычисляется через [VehicleHints.matches] при смене значения, выбор тапом,
 * закрытие по потере фокуса.
 *
 * [itemContent] — необязательный значок слева (например, кружок цвета).
 * [filter] — для какого значения поля рисовать значок слева; вне фильтра
 * ([filter] == false) значок просто не рисуем.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun HintField(
    label: String,
    value: String,
    onValue: (String) -> Unit,
    suggestions: List<String>,
    placeholder: String? = null,
    itemContent: @Composable ((String) -> Unit)? = null,
    filter: (String) -> Boolean = { true },
) {
    // Mirrors focus of the text field, set by onFocusChanged below.
    val expanded = remember { mutableStateOf(false) }
    // Recomputed only when the text or the suggestion list changes. Keys compare by equality, so a
    // fresh list with the same content from modelsFor does not trigger a new match.
    val items = remember(value, suggestions) { VehicleHints.matches(suggestions, value) }
    // Меню показываем только при фокусе и если есть подсказки, кроме
    // единственного точного совпадения с введённым значением.
    val showMenu = expanded.value &&
        items.isNotEmpty() && !(items.size == 1 && items[0].equals(value.trim(), ignoreCase = true))
    // Expansion is driven only by focus, so taps on the anchor are ignored here. The menu opens on
    // focus and when typing produces matches.
    ExposedDropdownMenuBox(
        expanded = showMenu,
        onExpandedChange = { },
    ) {
        OutlinedTextField(
            value = value,
            onValueChange = onValue,
            modifier = Modifier
                .fillMaxWidth()
                .menuAnchor(MenuAnchorType.PrimaryEditable)
                .onFocusChanged { expanded.value = it.isFocused },
            label = { Text(label) },
            placeholder = placeholder?.let { { Text(it) } },
            leadingIcon = if (itemContent != null && filter(value)) {
                { itemContent(value) }
            } else {
                null
            },
            singleLine = true,
        )
        // Dismiss requests are ignored, so the menu closes when focus leaves, when a suggestion is
        // picked, or when showMenu turns false. Picking clears the flag while focus stays, so the
        // list stays hidden until the field loses and regains focus.
        ExposedDropdownMenu(
            expanded = showMenu,
            onDismissRequest = { },
        ) {
            // Suggestion icons ignore filter, which only governs the icon inside the field itself.
            items.forEach { suggestion ->
                DropdownMenuItem(
                    text = { Text(suggestion) },
                    onClick = { onValue(suggestion); expanded.value = false },
                    leadingIcon = itemContent?.let { { it(suggestion) } },
                )
            }
        }
    }
}

/** Поле гос. номера: авто-uppercase + удаление лишнего у автомобильных номеров. */
@Composable
fun PlateField(value: String, other: Boolean, onValue: (String) -> Unit, error: String? = null) {
    // Any non-null error marks the field as an error and shows that text underneath.
    OutlinedTextField(
        value = value,
        // иностранный номер только переводим в верхний регистр, обычный — нормализуем
        onValueChange = {
            onValue(if (other) it.uppercase() else Plate.normalize(it))
        },
        modifier = Modifier.fillMaxWidth(),
        label = { Text(Strings.get("vehicle.plate")) },
        placeholder = {
            Text(
                if (other) "12-34 МОК"
                else "А123ВС777",
            )
        },
        supportingText = error?.let { r -> { Text(r) } },
        isError = error != null,
        keyboardOptions = KeyboardOptions(capitalization = KeyboardCapitalization.Characters),
        singleLine = true,
    )
}

/** Ошибка валидации номера в форме авто (null — номер допустим). */
fun plateError(v: VehicleDto): String? {
    // Validation runs on the normalized form with the same foreign flag, not on the text as
    // stored.
    val plate = Plate.normalize(v.plate, v.plateOther)
    if (Plate.isValid(plate, v.plateOther)) return null
    return Strings.get(
        if (v.plateOther) "vehicle.plate.otherInvalid" else "vehicle.plate.invalid",
    )
}

/**
 * Form for one vehicle. Each edit emits a full copy through onChange, and fields are cleared when
 * the chosen type or fuel no longer allows them.
 */
@OptIn(ExperimentalLayoutApi::class)
@Composable
fun VehicleForm(v: VehicleDto, onChange: (VehicleDto) -> Unit, error: String? = null) {
    // Read from the current v, so switching type hides or shows the gearbox, trailer and
    // foreign-plate controls on the next composition.
    val isMoto = v.type == VehicleType.MOTO
    Column(verticalArrangement = Arrangement.spacedBy(4.dp)) {
        Text(Strings.get("vehicle.type"), color = muted)
        // ButtonGroup переносит чипы на следующую строку
        ButtonGroup {
            // Example: car to MOTO sets plateOther to true, and MOTO to car sets it to false. Car
            // to truck keeps whatever flag was set.
            VehicleType.entries.forEach { type ->
                FilterChip(
                    selected = v.type == type,
                    onClick = {
                        // у мото номер всегда в иной нотации; при уходе с мото
                        // флаг сбрасывается
                        val otherPlate = type == VehicleType.MOTO ||
                            (v.plateOther && v.type != VehicleType.MOTO)
                        onChange(v.copy(
                            type = type,
                            plateOther = otherPlate,
                            // у мото коробку не храним
                            gearbox = if (type == VehicleType.MOTO) null else v.gearbox,
                            // у мото прицепа нет
                            trailer = v.trailer && type != VehicleType.MOTO,
                        ))
                    },
                    label = { Text(Strings.get("vehicle.type.${type.db}")) },
                )
            }
        }
        HintField(
            label = Strings.get("vehicle.make"),
            value = v.make,
            onValue = { onChange(v.copy(make = it)) },
            suggestions = VehicleHints.makes,
            placeholder = "Lada",
        )
        // Changing make does not clear the model; only the suggestions change.
        HintField(
            label = Strings.get("vehicle.model"),
            value = v.model,
            onValue = { onChange(v.copy(model = it)) },
            // модели подсказываем по выбранной марке
            suggestions = VehicleHints.modelsFor(v.make),
            placeholder = "Granta",
        )
        ColorField(
            value = v.color,
            onValue = { onChange(v.copy(color = it)) },
        )
        PlateField(v.plate, v.plateOther, error = error, onValue = { onChange(v.copy(plate = it)) })
        // Turning the flag off runs Plate.normalize on the plate, while turning it on keeps the
        // text as is.
        if (!isMoto) {
            // переключатель иностранного номера; для мото нотация фиксирована
            Row(
                Modifier.fillMaxWidth().toggleable(
                    value = v.plateOther,
                    role = Role.Checkbox,
                    onValueChange = { onChange(v.copy(plateOther = it, plate = if (it) v.plate else Plate.normalize(v.plate))) },
                ),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // onCheckedChange is null so clicks are handled by the Row's toggleable, making
                // the whole row one checkbox target.
                Checkbox(v.plateOther, null)
                Spacer(Modifier.width(8.dp))
                Text(Strings.get("vehicle.plate.other"), style = MaterialTheme.typography.bodyMedium)
            }
        }
        Text(Strings.get("vehicle.drive"), color = muted)
        // повторный тап снимает выбор
        ButtonGroup {
            Drive.entries.forEach { d ->
                FilterChip(
                    selected = v.drive == d,
                    onClick = { onChange(v.copy(drive = if (v.drive == d) null else d)) },
                    label = { Text(Strings.get("vehicle.drive.${d.db}")) },
                )
            }
        }
        // Selecting diesel after petrol drops octane, and switching back to petrol does not
        // restore it.
        Text(Strings.get("vehicle.fuel"), color = muted)
        ButtonGroup {
            Fuel.entries.forEach { f ->
                FilterChip(
                    selected = v.fuel == f,
                    // октановое число сохраняем только для бензина и гибрида
                    onClick = {
                        val fuel = if (v.fuel == f) null else f
                        onChange(v.copy(fuel = fuel, octane = if (fuel == Fuel.PETROL || fuel == Fuel.HYBRID) v.octane else null))
                    },
                    label = { Text(Strings.get("vehicle.fuel.${f.db}")) },
                )
            }
        }
        // Gearbox and trailer are already cleared when switching to MOTO, so hiding them does not
        // leave stale values.
        if (!isMoto) {
            // КПП и прицеп — только не для мото
            Text(Strings.get("vehicle.gearbox"), color = muted)
            ButtonGroup {
                Gearbox.entries.forEach { g ->
                    FilterChip(
                        selected = v.gearbox == g,
                        onClick = { onChange(v.copy(gearbox = if (v.gearbox == g) null else g)) },
                        label = { Text(Strings.get("vehicle.gearbox.${g.db}")) },
                    )
                }
            }
            Row(
                Modifier.fillMaxWidth().toggleable(
                    value = v.trailer,
                    role = Role.Checkbox,
                    onValueChange = { onChange(v.copy(trailer = it)) },
                ),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Checkbox(v.trailer, null)
                Spacer(Modifier.width(8.dp))
                Text(Strings.get("vehicle.trailer"), style = MaterialTheme.typography.bodyMedium)
            }
        }
        // Shown for exactly the fuels whose selection keeps octane in the fuel chip handler.
        if (v.fuel == Fuel.PETROL || v.fuel == Fuel.HYBRID) {
            Text(Strings.get("vehicle.octane"), color = muted)
            ButtonGroup {
                // Only these values get a chip, so an octane outside this list shows no selected
                // chip.
                listOf(92, 95, 100).forEach { o ->
                    FilterChip(
                        selected = v.octane == o,
                        // повторный тап снимает выбор
                        onClick = { onChange(v.copy(octane = if (v.octane == o) null else o)) },
                        label = { Text(Strings.format("vehicle.octane.value", o)) },
                    )
                }
            }
        }
    }
}
