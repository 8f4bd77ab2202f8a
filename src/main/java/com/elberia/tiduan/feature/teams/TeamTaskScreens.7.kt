package com.elberia.tiduan.feature.teams

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import com.elberia.tiduan.R
import com.elberia.tiduan.core.design.TiduanSemanticColor
import com.elberia.tiduan.core.tiduan.TiduanCheckInTaskRecordSummaryView
import com.elberia.tiduan.core.tiduan.TiduanCheckInTaskSource
import com.elberia.tiduan.core.tiduan.TiduanCheckInTaskStatus

@Composable
private fun TeamTaskParticipantRow(
    displayName: String,
    statusText: String,
    record: com.elberia.tiduan.core.tiduan.TiduanCheckInTaskRecordSummaryView?
) {
    Column(
        modifier = Modifier.fillMaxWidth(),
        verticalArrangement = Arrangement.spacedBy(4.dp)
    ) {
        // Names are kept to one line so long names do not push the status text down.
        Text(
            text = displayName,
            style = MaterialTheme.typography.bodyLarge,
            color = TiduanSemanticColor.textPrimary,
            maxLines = 1,
            overflow = TextOverflow.Ellipsis
        )
        Text(
            text = statusText,
            style = MaterialTheme.typography.bodyMedium,
            color = TiduanSemanticColor.textSecondary
        )
        // The record line appears only for participants with a record; its timestamp goes into the
        // string as given, unlike the detached row, which formats it.
        if (record != null) {
            val statusRecord = teamTaskRecordSummaryText(
                summary = record,
                submittedText = stringResource(R.string.team_tasks_member_record_submitted)
            )
            val recordLabel = stringResource(
                R.string.team_tasks_member_record_summary,
                statusRecord,
                record.recordedAt
            )
            Text(
                text = recordLabel,
                style = MaterialTheme.typography.bodySmall,
                color = TiduanSemanticColor.highlight
            )
        }
    }
}

@Composable
private fun TeamTaskDetachedRecordRow(
    presentation: TeamTaskDetachedDetailRecordRowPresentation
) {
    Column(
        modifier = Modifier.fillMaxWidth(),
        verticalArrangement = Arrangement.spacedBy(4.dp)
    ) {
        Text(
            text = presentation.displayName,
            style = MaterialTheme.typography.bodyLarge,
            maxLines = 1,
            overflow = TextOverflow.Ellipsis
        )
        Text(
            text = presentation.summaryText,
            style = MaterialTheme.typography.bodyMedium
        )
        Text(
            text = formatDetachedTaskRecordTimestamp(presentation.recordedAt),
            style = MaterialTheme.typography.bodySmall,
            color = TiduanSemanticColor.textSecondary
        )
    }
}

// Shows the recorded value with its unit when present; falls back to the generic "submitted" text.
private fun teamTaskRecordSummaryText(
    summary: TiduanCheckInTaskRecordSummaryView,
    submittedText: String
): String {
    // Blank counts as missing here, so an empty or whitespace-only value shows the generic
    // submitted text rather than an empty line.
    val value = summary.resultValueDisplay
        ?.takeIf(String::isNotBlank)
        ?: return submittedText
    // The unit is only considered once a value exists; a blank unit leaves the bare value, e.g.
    // "72" with unit "kg" gives "72 kg", and with no unit just "72".
    val unit = summary.resultDisplayUnitCode
        ?.takeIf(String::isNotBlank)
        ?: return value
    return "$value $unit"
}

// Unknown sources are labelled as manual.
private fun TiduanCheckInTaskSource.labelRes(): Int = when (this) {
    // This has no else branch, so adding a source constant stops compilation here until it is
    // given a label.
    TiduanCheckInTaskSource.manual -> R.string.team_tasks_source_manual
    TiduanCheckInTaskSource.plan -> R.string.team_tasks_source_plan
    TiduanCheckInTaskSource.unknown -> R.string.team_tasks_source_manual
}

// Unknown statuses are labelled as ended.
private fun TiduanCheckInTaskStatus.labelRes(): Int = when (this) {
    // This has no else branch, so a new status constant must be mapped here before the code
    // compiles.
    TiduanCheckInTaskStatus.active -> R.string.team_tasks_status_active
    TiduanCheckInTaskStatus.ended -> R.string.team_tasks_status_ended
    TiduanCheckInTaskStatus.unknown -> R.string.team_tasks_status_ended
}
