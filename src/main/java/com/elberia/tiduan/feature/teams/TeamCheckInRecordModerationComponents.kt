/*
 * Shows a dialog for picking a reason to report a check-in record, and gives display text for
 * report reasons and the current user's report. Choosing a reason passes it to onReport without
 * calling onDismiss, so the caller decides when to hide the dialog.
 */
package com.elberia.tiduan.feature.teams

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp

import com.elberia.tiduan.R
import com.elberia.tiduan.core.design.TiduanCenteredDialogCancelButton
import com.elberia.tiduan.core.tiduan.TiduanExerciseRecordCurrentUserReportView
import com.elberia.tiduan.core.tiduan.TiduanReportReason
import com.elberia.tiduan.feature.profile.profileRecordCurrentUserReportText
import com.elberia.tiduan.feature.profile.profileRecordReportReasonText

@Composable
fun TeamCheckInRecordReportDialog(
    onDismiss: () -> Unit,
    onReport: (TiduanReportReason) -> Unit
) {
    // The cancel button fills the confirm slot, so choosing a reason is the only way to report.
    AlertDialog(
        onDismissRequest = onDismiss,
        confirmButton = {
            TiduanCenteredDialogCancelButton(
                text = stringResource(R.string.team_info_cancel),
                onClick = onDismiss
            )
        },
        title = { Text("选择举报原因") },
        text = {
            Column(verticalArrangement = Arrangement.spacedBy(4.dp)) {
                // Buttons follow enum declaration order, and unknown is filtered out so it is
                // never offered.
                TiduanReportReason.entries
                    .filter { it != TiduanReportReason.unknown }
                    .forEach { reason ->
                        TextButton(onClick = { onReport(reason) }) {
                            Text("举报：" + reason.displayText())
                        }
                    }
            }
        }
    )
}

/**
 * Both extensions delegate to the profile feature's text helpers, so the wording matches across
 * screens.
 */
fun TiduanReportReason.displayText(): String = this.profileRecordReportReasonText()

fun TiduanExerciseRecordCurrentUserReportView.displayText(): String = this.profileRecordCurrentUserReportText()
