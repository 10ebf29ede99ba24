package su.selromex.elrovik.ui.screens

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import kotlinx.datetime.Instant
import kotlinx.datetime.TimeZone
import kotlinx.datetime.toLocalDateTime
import su.selromex.elrovik.model.RequestDto
import su.selromex.elrovik.ui.components.PrimaryButton
import su.selromex.elrovik.ui.components.SecondaryButton
import su.selromex.elrovik.ui.components.pad2
import su.selromex.elrovik.ui.strings.Strings
import su.selromex.elrovik.ui.theme.muted
import su.selromex.elrovik.ui.theme.warning

// Lifetime section of a request: shows when it expires and, once they become
// available, the extend and call-pros actions.
@Composable
private fun LifetimeSection(dto: RequestDto, now: Instant, onExtend: () -> Unit, onPros: () -> Unit) {
    // Parses an ISO instant, yielding null for a missing or malformed value.
    fun at(s: String?): Instant? = s?.let { runCatching { Instant.parse(it) }.getOrNull() }

    // Without a parseable expiry the whole section is skipped, so neither action appears even if
    // its own time has passed.
    val expires = at(dto.expiresAt) ?: return
    // Shown in the device's time zone, hours and minutes only.
    val expLocal = expires.toLocalDateTime(TimeZone.currentSystemDefault())
    Text(Strings.format("my.expiresAt", "${pad2(expLocal.hour)}:${pad2(expLocal.minute)}"), color = muted)
    val extAtInstant = at(dto.extendAvailableAt)
    // A missing or malformed time hides the action.
    if (extAtInstant != null && extAtInstant <= now) {
        Text(Strings.get("my.extend.hint"), color = warning)
        PrimaryButton(Strings.get("my.extend"), onClick = { onExtend() })
    }
    // Once pros have been called, the button stays hidden whatever prosAvailableAt says.
    val prosAtInstant = if (!dto.prosCalled) at(dto.prosAvailableAt) else null
    if (prosAtInstant != null && prosAtInstant <= now) {
        SecondaryButton(Strings.get("my.callPros"), onClick = { onPros() })
    }
}
