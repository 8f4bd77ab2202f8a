/*
 * Score entry for a form: TiduanScorePickerRow shows the stored value formatted by
 * tiduanScoreDisplayText and reports taps, and TiduanScoreInputSheet edits that value in a modal
 * sheet. The sheet branches on TiduanScoreSheetMode. Number keeps filtered decimal text plus a
 * separate sign toggle, while Time keeps four text fields that are summed into milliseconds and
 * converted back with tiduanMillisToScoreValue. Both branches hand a string to onSubmitNumber, and
 * the sheet does not call onDismiss after a submit, so the caller decides when to hide it. Edit
 * state lives in rememberSaveable and survives configuration changes.
 */
package com.elberia.tiduan.feature.home

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import com.elberia.tiduan.core.design.TiduanCard
import com.elberia.tiduan.core.design.TiduanPrimaryButton
import com.elberia.tiduan.core.design.TiduanSelectablePill
import com.elberia.tiduan.core.design.TiduanSemanticColor

/**
 * Bottom sheet that edits one score: a number with the mode's sign and decimal rules, or a time
 * split into hours, minutes, seconds and centiseconds. onSubmitNumber gets the value in the unit.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
internal fun TiduanScoreInputSheet(
    mode: TiduanScoreSheetMode,
    initialValue: String,
    unitCode: String?,
    onDismiss: () -> Unit,
    onSubmitNumber: (String) -> Unit,
) {
    ModalBottomSheet(onDismissRequest = onDismiss) {
        Column(
            modifier = Modifier.fillMaxWidth().padding(horizontal = 20.dp, vertical = 12.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp),
        ) {
            Text("填写成绩（${tiduanScoreUnitDisplayName(unitCode)}）", style = MaterialTheme.typography.titleMedium)
            when (mode) {
                is TiduanScoreSheetMode.Number -> {
                    // Starts negative only when the mode allows it and the trimmed initial value
                    // begins with a minus. With allowsNegative false the pills are hidden and this
                    // stays false.
                    var isNegative by rememberSaveable { mutableStateOf(mode.allowsNegative && initialValue.trim().startsWith("-")) }
                    // The text goes through tiduanFilteredDecimalInput both here and on every
                    // change, so the field only ever holds what that filter lets through for
                    // decimalPlaces.
                    var text by rememberSaveable { mutableStateOf(tiduanFilteredDecimalInput(initialValue, mode.decimalPlaces)) }
                    if (mode.allowsNegative) {
                        Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                            TiduanSelectablePill(text = "正数", selected = !isNegative, onClick = { isNegative = false })
                            TiduanSelectablePill(text = "负数", selected = isNegative, onClick = { isNegative = true })
                        }
                    }
                    OutlinedTextField(
                        value = text,
                        onValueChange = { text = tiduanFilteredDecimalInput(it, mode.decimalPlaces) },
                        singleLine = true,
                        keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Decimal),
                        modifier = Modifier.fillMaxWidth(),
                    )
                    // The sign is added only for a nonzero value, so a negative toggle with text 0
                    // submits "0" rather than "-0". The button stays disabled while the text does
                    // not parse as a number, such as when it is empty.
                    TiduanPrimaryButton(
                        text = "确定",
                        onClick = {
                            val signed = isNegative && (text.toDoubleOrNull() ?: 0.0) != 0.0
                            onSubmitNumber(if (signed) "-$text" else text)
                        },
                        modifier = Modifier.fillMaxWidth(),
                        enabled = text.toDoubleOrNull() != null,
                    )
                }
                is TiduanScoreSheetMode.Time -> {
                    val initial = tiduanTimeScoreComponents(initialValue, mode.unitCode)
                    var parts by rememberSaveable {
                        // Parts are kept as strings so a field can be empty while editing. The
                        // initial components are read only when this state is first created.
                        mutableStateOf(listOf(initial.hours, initial.minutes, initial.seconds, initial.centiseconds).map(Int::toString))
                    }
                    val labels = listOf("时", "分", "秒", "百分秒")
                    // Limits line up with labels and parts by index, which caps input at
                    // 23:59:59.99.
                    val limits = listOf(23, 59, 59, 99)
                    Row(horizontalArrangement = Arrangement.spacedBy(6.dp), verticalAlignment = Alignment.CenterVertically) {
                        // Each change keeps at most two digits and clamps them to that field's
                        // limit. Typing 75 in minutes stores 59, and clearing a field stores an
                        // empty string.
                        parts.forEachIndexed { index, part ->
                            OutlinedTextField(
                                value = part,
                                onValueChange = { next ->
                                    val digits = next.filter(Char::isDigit).take(2)
                                    val clamped = digits.toIntOrNull()?.coerceAtMost(limits[index])?.toString() ?: ""
                                    parts = parts.toMutableList().also { it[index] = clamped }
                                },
                                label = { Text(labels[index]) },
                                singleLine = true,
                                keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number),
                                modifier = Modifier.weight(1f),
                            )
                        }
                    }
                    // Empty fields count as zero, so the button is always enabled and an all-empty
                    // entry submits 0 ms. For example, 1 h 2 min 3 s 45 cs gives 3,600,000 +
                    // 120,000 + 3,000 + 450 = 3,723,450 ms before conversion to the mode's unit.
                    TiduanPrimaryButton(
                        text = "确定",
                        onClick = {
                            val (hours, minutes, seconds, centiseconds) = parts.map { it.toLongOrNull() ?: 0L }
                            val millis = hours * 3_600_000L + minutes * 60_000L + seconds * 1_000L + centiseconds * 10L
                            onSubmitNumber(tiduanMillisToScoreValue(millis, mode.unitCode))
                        },
                        modifier = Modifier.fillMaxWidth(),
                    )
                }
            }
        }
    }
}

/**
 * The score line of a form: the value in its unit, or a prompt while empty; a tap opens the sheet.
 */
@Composable
internal fun TiduanScorePickerRow(
    value: String,
    unitCode: String?,
    onClick: () -> Unit,
) {
    // The whole card is the tap target. A blank or whitespace-only value shows the prompt in the
    // secondary text colour.
    TiduanCard(modifier = Modifier.fillMaxWidth().clickable(onClick = onClick)) {
        Text(
            text = if (value.isBlank()) "点击填写成绩" else tiduanScoreDisplayText(value, unitCode),
            color = if (value.isBlank()) TiduanSemanticColor.textSecondary else TiduanSemanticColor.textPrimary,
            style = MaterialTheme.typography.titleMedium,
        )
    }
}
