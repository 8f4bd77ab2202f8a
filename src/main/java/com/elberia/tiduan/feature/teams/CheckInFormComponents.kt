/*
 * Shared Compose pieces for the check-in creation forms: display rows, a switch row, a plan/task
 * mode selector, and dialogs for picking a date, a reminder time and a project variant. The rows
 * and the selector hold no state. Callers own every value and get changes through callbacks. Each
 * dialog keeps only its own picker state, or the expanded project, and hands back a finished
 * value: a yyyy-MM-dd string, an HH:mm string or an empty string, or a project/variant id pair.
 * None of the dialogs hides itself, so the caller decides when to remove it. Date text is parsed
 * and formatted by one strict UTC formatter, so the picker's millisecond selection turns back into
 * the same string.
 */
package com.elberia.tiduan.feature.teams

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.outlined.KeyboardArrowRight
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.DatePicker
import androidx.compose.material3.DatePickerDialog
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TimePicker
import androidx.compose.material3.rememberDatePickerState
import androidx.compose.material3.rememberTimePickerState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.elberia.tiduan.core.design.TiduanSelectablePill
import com.elberia.tiduan.core.design.TiduanSemanticColor
import com.elberia.tiduan.core.design.TiduanSwitch
import java.text.SimpleDateFormat
import java.util.Locale
import java.util.TimeZone

/**
 * One label/value row of the plan and task forms; a blank value shows the placeholder, and the
 * row is clickable only with onClick and enabled.
 */
@Composable
internal fun CheckInFormValueRow(
    label: String,
    value: String,
    modifier: Modifier = Modifier,
    placeholder: String? = null,
    onClick: (() -> Unit)? = null,
    enabled: Boolean = true,
    chevronVisible: Boolean = false,
) {
    // clickable comes before padding, so the touch area includes the vertical padding. With a null
    // onClick the modifier is disabled even when enabled is true, so the row gets no ripple or
    // click.
    Row(
        modifier = modifier
            .fillMaxWidth()
            .clickable(enabled = enabled && onClick != null) { onClick?.invoke() }
            .padding(vertical = 12.dp),
        horizontalArrangement = Arrangement.spacedBy(8.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // weight(1f) gives the label whatever width the value and chevron leave, which keeps those
        // two at the trailing edge; a long value squeezes the label.
        Text(
            text = label,
            modifier = Modifier.weight(1f),
            color = TiduanSemanticColor.textPrimary,
            style = MaterialTheme.typography.bodyLarge,
        )
        // A blank or whitespace-only value shows the placeholder, or nothing when the placeholder
        // is null. The secondary colour marks both the placeholder and a disabled row.
        Text(
            text = value.ifBlank { placeholder.orEmpty() },
            color = if (value.isBlank() || !enabled) TiduanSemanticColor.textSecondary else TiduanSemanticColor.textPrimary,
            style = MaterialTheme.typography.bodyMedium,
        )
        // The chevron is decorative (no content description) and does not depend on whether the
        // row is clickable.
        if (chevronVisible) {
            Icon(
                imageVector = Icons.AutoMirrored.Outlined.KeyboardArrowRight,
                contentDescription = null,
                tint = TiduanSemanticColor.textSecondary,
            )
        }
    }
}

/**
 * A labelled switch row; the row itself has no click handler and no vertical padding, so toggling
 * happens only through the switch, which receives enabled unchanged.
 */
@Composable
internal fun CheckInFormSwitchRow(
    label: String,
    checked: Boolean,
    onCheckedChange: (Boolean) -> Unit,
    enabled: Boolean = true,
) {
    Row(
        modifier = Modifier.fillMaxWidth(),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Text(
            text = label,
            modifier = Modifier.weight(1f),
            color = TiduanSemanticColor.textPrimary,
            style = MaterialTheme.typography.bodyLarge,
        )
        TiduanSwitch(checked = checked, onCheckedChange = onCheckedChange, enabled = enabled)
    }
}

/**
 * Switches the creation form between a repeating plan and a single task.
 */
@Composable
internal fun CheckInCreationModeSelector(
    creationMode: TeamCheckInCreationMode,
    onCreationModeChange: (TeamCheckInCreationMode) -> Unit,
) {
    // Both pills always render and their selection comes only from creationMode, so the highlight
    // moves only after the caller passes the new mode back in.
    Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
        TiduanSelectablePill(
            text = "打卡计划",
            selected = creationMode == TeamCheckInCreationMode.plan,
            onClick = { onCreationModeChange(TeamCheckInCreationMode.plan) },
        )
        TiduanSelectablePill(
            text = "打卡任务",
            selected = creationMode == TeamCheckInCreationMode.task,
            onClick = { onCreationModeChange(TeamCheckInCreationMode.task) },
        )
    }
}

/**
 * Picks a yyyy-MM-dd date; the picker works in UTC midnights, so the string maps one to one.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
internal fun CheckInFormDateDialog(
    title: String,
    currentValue: String,
    onDismiss: () -> Unit,
    onSelect: (String) -> Unit,
) {
    // A blank or unparsable currentValue makes parse throw, or, because parsing is strict, a day
    // out of range for its month is rejected. runCatching turns either case into null, and the
    // picker opens with no day selected.
    val state = rememberDatePickerState(
        initialSelectedDateMillis = runCatching { checkInFormUtcDateFormat().parse(currentValue)?.time }.getOrNull(),
    )
    // Confirm stays disabled until a day is picked. The picker's millis are formatted with the
    // same UTC formatter used for parsing, so the device time zone cannot shift the result to a
    // neighbouring day.
    DatePickerDialog(
        onDismissRequest = onDismiss,
        confirmButton = {
            TextButton(
                onClick = { state.selectedDateMillis?.let { onSelect(checkInFormUtcDateFormat().format(it)) } },
                enabled = state.selectedDateMillis != null,
            ) {
                Text(text = "确定")
            }
        },
        dismissButton = {
            TextButton(onClick = onDismiss) { Text(text = "取消") }
        },
    ) {
        DatePicker(
            state = state,
            title = { Text(text = title, modifier = Modifier.padding(start = 24.dp, top = 16.dp)) },
        )
    }
}

/**
 * Picks an HH:mm reminder time; "不通知" confirms an empty value, which clears the reminder.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
internal fun CheckInReminderTimeDialog(
    title: String,
    currentValue: String,
    initialTimeValue: String,
    onDismiss: () -> Unit,
    onConfirm: (String) -> Unit,
) {
    // If checkInReminderMinuteString gives a value for currentValue, that value wins; when it
    // returns null, initialTimeValue seeds the picker.
    val initial = checkInReminderMinuteString(currentValue) ?: initialTimeValue
    // The halves are parsed separately: a non-numeric hour falls back to 10 and a non-numeric
    // minute to 30, so "8:xx" opens at 08:30. A string without ':' feeds the whole text to both
    // halves, so "7" opens at 07:07.
    val state = rememberTimePickerState(
        initialHour = initial.substringBefore(':').toIntOrNull() ?: 10,
        initialMinute = initial.substringAfter(':').toIntOrNull() ?: 30,
        is24Hour = true,
    )
    // Tapping outside calls onDismiss and passes no value, while the dismiss button calls
    // onConfirm with "". The two therefore end differently for the caller.
    AlertDialog(
        onDismissRequest = onDismiss,
        title = { Text(text = title) },
        text = { TimePicker(state = state) },
        confirmButton = {
            TextButton(
                onClick = { onConfirm(String.format(Locale.US, "%02d:%02d", state.hour, state.minute)) },
            ) {
                // Confirming formats with Locale.US and %02d, so the output is zero-padded ASCII
                // digits; hour 9, minute 5 gives "09:05".
                Text(text = "确定")
            }
        },
        dismissButton = {
            TextButton(onClick = { onConfirm("") }) { Text(text = "不通知") }
        },
    )
}

/**
 * Lists the projects; tapping one shows its variants, and tapping a variant confirms the pair.
 */
@Composable
internal fun CheckInProjectSelectionDialog(
    projects: List<TeamTaskFormProjectOption>,
    selectedProjectId: String?,
    selectedVariantId: String?,
    onDismiss: () -> Unit,
    onConfirm: (String, String) -> Unit,
) {
    // expandedProjectId starts at the selected project, so its variants open already shown.
    // Because remember has no key, a later change to selectedProjectId does not reset it. Only one
    // project is expanded at a time, and tapping another project replaces it.
    var expandedProjectId by remember { mutableStateOf(selectedProjectId) }
    AlertDialog(
        onDismissRequest = onDismiss,
        title = { Text(text = "选择项目") },
        text = {
            LazyColumn(modifier = Modifier.heightIn(max = 420.dp)) {
                // Projects are keyed by id, and LazyColumn requires keys to be unique.
                items(items = projects, key = { it.id }) { project ->
                    Column(modifier = Modifier.fillMaxWidth()) {
                        // Tapping a project name only expands it. The bold weight follows
                        // selectedProjectId, not the expanded project.
                        Text(
                            text = project.name,
                            modifier = Modifier
                                .fillMaxWidth()
                                .clickable { expandedProjectId = project.id }
                                .padding(vertical = 10.dp),
                            color = TiduanSemanticColor.textPrimary,
                            fontWeight = if (project.id == selectedProjectId) FontWeight.SemiBold else FontWeight.Normal,
                        )
                        // Variants are plain Texts inside the project's item, not lazy items.
                        // Tapping one confirms both ids at once; the dialog's only button cancels.
                        if (expandedProjectId == project.id) {
                            project.variants.forEach { variant ->
                                Text(
                                    text = variant.name,
                                    modifier = Modifier
                                        .fillMaxWidth()
                                        .clickable { onConfirm(project.id, variant.id) }
                                        .padding(start = 16.dp, top = 8.dp, bottom = 8.dp),
                                    color = if (variant.id == selectedVariantId) {
                                        TiduanSemanticColor.highlight
                                    } else {
                                        TiduanSemanticColor.textSecondary
                                    },
                                )
                            }
                        }
                    }
                }
            }
        },
        confirmButton = {
            TextButton(onClick = onDismiss) { Text(text = "取消") }
        },
    )
}

/**
 * A new formatter is built on every call because SimpleDateFormat holds mutable parse state.
 */
private fun checkInFormUtcDateFormat(): SimpleDateFormat =
    SimpleDateFormat("yyyy-MM-dd", Locale.US).apply {
        // Non-lenient parsing rejects out-of-range fields instead of rolling them into the next
        // month or year.
        isLenient = false
        // UTC matches the midnight-UTC millis that the Material3 date picker reads and reports.
        timeZone = TimeZone.getTimeZone("UTC")
    }
