/*
 * Scroll-wheel number pickers built on LazyColumn with snap flinging, plus a seconds-to-clock
 * formatter. NumberWheel maps list index i to range.first + i and seeds its scroll position from
 * value. It reports a new value through onChange only when scrolling is idle. DurationWheels
 * places two wheels side by side and recombines them into an hours and minutes pair, scaling the
 * minute wheel's index by 5. formatHms stands apart and splits a second count into three fields.
 */
package su.selromex.elrovik.ui.components

import androidx.compose.foundation.gestures.snapping.rememberSnapFlingBehavior
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.derivedStateOf
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import su.selromex.elrovik.ui.theme.muted

/**
 * Компактное «колесо» чисел (rolodex): LazyColumn с шагом 1, центрированным
 * значением. Поддерживает любой диапазон и формат отображения.
 */
@Composable
fun NumberWheel(
    range: IntRange,
    value: Int,
    onChange: (Int) -> Unit,
    modifier: Modifier = Modifier,
    format: (Int) -> String = { it.pad2() }
) {
    val itemHeight = 40.dp
    val itemHeightPx = with(LocalDensity.current) { itemHeight.toPx() }
    // Clamps value into the list, so range 0..23 with value 30 gives index 23. An empty range
    // makes the upper bound -1, and coerceIn then throws.
    val startIndex = (value - range.first).coerceIn(0, range.count() - 1)
    // The initial index is used only when the state is first remembered, so a later change to
    // value does not move the wheel.
    val listState = rememberLazyListState(
        initialFirstVisibleItemIndex = startIndex
    )
    val flingBehavior = rememberSnapFlingBehavior(listState)
    // Индекс ближайшего к центру элемента. onChange вызывается только после
    // остановки прокрутки и только если значение отличается от текущего.
    val centeredIdx by remember {
        // The vertical padding of one item puts the first visible item in the middle slot at
        // offset 0. Past half an item it rounds up: index 4 with a 25dp offset gives 5.
        derivedStateOf {
            listState.firstVisibleItemIndex +
                if (listState.firstVisibleItemScrollOffset > itemHeightPx / 2f) 1 else 0
        }
    }
    // Keyed on scrolling, so the effect restarts at each start and stop. It also runs idle on
    // first composition: value 30 in 0..23 centres on index 23 and reports 23.
    LaunchedEffect(listState.isScrollInProgress) {
        if (!listState.isScrollInProgress) {
            val v = (range.first + centeredIdx).coerceIn(range)
            if (v != value) onChange(v)
        }
    }
    // Three rows tall, so one neighbour shows above and below the centre row, and the padding lets
    // the first and last values reach it.
    Box(modifier = modifier.height(itemHeight * 3).width(72.dp)) {
        LazyColumn(
            modifier = Modifier.fillMaxSize(),
            state = listState,
            contentPadding = PaddingValues(vertical = itemHeight),
            flingBehavior = flingBehavior
        ) {
            items(range.count()) { i ->
                val v = range.first + i
                // Highlighting follows the live centred index during a scroll, not the committed
                // value.
                val active = i == centeredIdx
                Box(
                    Modifier.height(itemHeight).fillMaxWidth(),
                    contentAlignment = Alignment.Center
                ) {
                    Text(
                        format(v),
                        color = if (active) MaterialTheme.colorScheme.onSurface else muted,
                        fontSize = if (active) 24.sp else 18.sp,
                        fontWeight = if (active) FontWeight.Bold else FontWeight.Normal
                    )
                }
            }
        }
        // Разделители активной строки.
        HorizontalDivider(
            modifier = Modifier.align(Alignment.Center).offset(y = -itemHeight / 2f),
            color = MaterialTheme.colorScheme.primary
        )
        HorizontalDivider(
            modifier = Modifier.align(Alignment.Center).offset(y = itemHeight / 2f),
            color = MaterialTheme.colorScheme.primary
        )
    }
}

/** Два колеса длительности: часы 0..23 и минуты (шаг 5, 0..55). */
@Composable
fun DurationWheels(hours: Int, minutes: Int, onChange: (Int, Int) -> Unit) {
    Row(
        modifier = Modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.Center,
        verticalAlignment = Alignment.CenterVertically
    ) {
        // Each callback passes the other wheel's current value unchanged.
        NumberWheel(
            range = 0..23, value = hours,
            onChange = { h -> onChange(h, minutes) }
        )
        Text(":", fontSize = 24.sp, fontWeight = FontWeight.Bold,
            modifier = Modifier.padding(horizontal = 4.dp))
        // The wheel compares indexes, so minutes 37 shows index 7 (35) but is not reported until
        // the minute wheel is moved.
        NumberWheel(
            range = 0..11, value = minutes / 5, // 0..11 → 00,05,...,55
            onChange = { m -> onChange(hours, m * 5) },
            format = { i -> (i * 5).pad2() }
        )
    }
}

/** «01:23:45» из секунд. */
fun formatHms(totalSec: Long): String {
    // Negative input becomes 0.
    val s = totalSec.coerceAtLeast(0L)
    // Hours are not wrapped at 24: 90061 seconds gives 25 hours, 1 minute and 1 second.
    return "${(s / 3600).toInt().pad2()}:${(s % 3600 / 60).toInt().pad2()}:${(s % 60).toInt().pad2()}"
}
