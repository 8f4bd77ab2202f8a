/*
 * Small stateless Compose pieces for the home and stats pages: record and project cards, a record
 * row, loading placeholders, and the project icon. Each piece renders data that callers have
 * already formatted, and passes taps back through a plain callback, so navigation stays with the
 * caller. Missing optional values are shown rather than hiding the row: a null best or average
 * score prints as "--". TiduanProjectIcon is the one shared helper. It resolves an icon key to a
 * drawable and otherwise falls back to a tinted vector, so a project always has some icon.
 */
package com.elberia.tiduan.feature.home

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.FitnessCenter
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import coil3.compose.AsyncImage

import com.elberia.tiduan.core.design.TiduanCard
import com.elberia.tiduan.core.design.TiduanSemanticColor
import com.elberia.tiduan.core.file.BatchResolvedFileView
import com.elberia.tiduan.core.tiduan.TiduanExerciseRecordView
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.TextButton
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.unit.Dp
import androidx.hilt.lifecycle.viewmodel.compose.hiltViewModel
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.navigation.NavType
import androidx.navigation.compose.NavHost
import androidx.navigation.compose.composable
import androidx.navigation.compose.currentBackStackEntryAsState
import androidx.navigation.compose.rememberNavController
import androidx.navigation.navArgument
import com.elberia.tiduan.core.design.TiduanConfirmationDialog
import com.elberia.tiduan.core.design.TiduanErrorCard
import com.elberia.tiduan.core.design.TiduanLoadingCard
import com.elberia.tiduan.core.design.TiduanNavigationBackButton
import com.elberia.tiduan.core.design.TiduanPrimaryButton
import com.elberia.tiduan.core.design.TiduanSecondaryButton
import com.elberia.tiduan.core.design.TiduanSelectablePill
import com.elberia.tiduan.core.design.TiduanTopNavigationBar
import com.elberia.tiduan.core.design.tiduanReturnPageNavEnterTransition
import com.elberia.tiduan.core.design.tiduanReturnPageNavExitTransition
import com.elberia.tiduan.core.design.tiduanReturnPageNavPopEnterTransition
import com.elberia.tiduan.core.design.tiduanReturnPageNavPopExitTransition
import com.elberia.tiduan.core.tiduan.TiduanExerciseProjectView
import com.elberia.tiduan.core.tiduan.tiduanExerciseIconResourceId

/**
 * One record of the personal record grid: its cover once resolved, project, variant, score and
 * time.
 */
@Composable
internal fun TiduanPersonalRecordCard(
    record: TiduanExerciseRecordView,
    coverFile: BatchResolvedFileView?,
    onClick: () -> Unit,
) {
    // The whole card is the click target, with 12 dp padding.
    TiduanCard(modifier = Modifier.fillMaxWidth().clickable(onClick = onClick), contentPadding = PaddingValues(12.dp)) {
        // The cover appears only when the file is given and has resolved to a URL; otherwise the
        // card begins with the text lines.
        coverFile?.url?.let { url ->
            AsyncImage(model = url, contentDescription = null, modifier = Modifier.fillMaxWidth().size(120.dp))
        }
        // Project and variant names are joined with a middle dot, for example "跳绳 · 一分钟".
        Text("${record.project.name} · ${record.projectVariant.name}", color = TiduanSemanticColor.textPrimary, style = MaterialTheme.typography.bodyMedium)
        Text(record.tiduanScoreText(), color = TiduanSemanticColor.textPrimary, style = MaterialTheme.typography.titleMedium)
        // recordedAt is shown as stored, with no reformatting here.
        Text(record.recordedAt, color = TiduanSemanticColor.textSecondary, style = MaterialTheme.typography.bodySmall)
    }
}

/**
 * A project of the personal stats page: best score and the last seven days of its variant.
 */
@Composable
internal fun TiduanStatsProjectCard(
    item: TiduanHomeStatsProjectCardPresentation,
    onClick: () -> Unit,
) {
    TiduanCard(modifier = Modifier.fillMaxWidth().clickable(onClick = onClick)) {
        Row(horizontalArrangement = Arrangement.spacedBy(12.dp), verticalAlignment = Alignment.CenterVertically) {
            // An icon key without a drawable falls back to the generic fitness icon.
            TiduanProjectIcon(item.project.iconPreset.iconAsset, Icons.Outlined.FitnessCenter)
            Column(verticalArrangement = Arrangement.spacedBy(2.dp)) {
                // listOfNotNull drops a missing variant, so a project without a selected variant
                // shows only its name, with no trailing dot.
                Text(
                    listOfNotNull(item.project.name, item.selectedVariant?.name).joinToString(" · "),
                    color = TiduanSemanticColor.textPrimary,
                    style = MaterialTheme.typography.titleMedium,
                )
                // A null best text prints as "最佳 --".
                Text("最佳 ${item.bestText ?: "--"}", color = TiduanSemanticColor.textSecondary, style = MaterialTheme.typography.bodySmall)
                // The count always prints, even as "0 次", while a null average shows "--", e.g. "近
                // 7 天 0 次 · 平均 --".
                Text(
                    "近 7 天 ${item.sevenDayRecordCount} 次 · 平均 ${item.sevenDayAverageText ?: "--"}",
                    color = TiduanSemanticColor.textSecondary,
                    style = MaterialTheme.typography.bodySmall,
                )
            }
        }
    }
}

/**
 * One record row of the stats detail list.
 */
@Composable
internal fun TiduanStatsRecordRow(
    record: TiduanExerciseRecordView,
    onClick: () -> Unit,
) {
    // Date and score sit at opposite ends of the full width; the vertical padding enlarges the tap
    // area of the row.
    Row(
        modifier = Modifier.fillMaxWidth().clickable(onClick = onClick).padding(vertical = 10.dp),
        horizontalArrangement = Arrangement.SpaceBetween,
    ) {
        Text(record.recordedAt, color = TiduanSemanticColor.textSecondary, style = MaterialTheme.typography.bodySmall)
        Text(record.tiduanScoreText(), color = TiduanSemanticColor.textPrimary, style = MaterialTheme.typography.bodyMedium)
    }
}

@Composable
internal fun TiduanHomeLoadingCard() {
    // Fixed text with 16 dp padding around the shared loading card.
    TiduanLoadingCard(text = "正在加载", modifier = Modifier.fillMaxWidth().padding(16.dp))
}

@Composable
internal fun TiduanProjectManagementLoadingRow() {
    Row(
        modifier = Modifier.fillMaxWidth().padding(16.dp),
        horizontalArrangement = Arrangement.spacedBy(10.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // An 18 dp spinner with a thin stroke, sized to sit beside one body line.
        CircularProgressIndicator(modifier = Modifier.size(18.dp), strokeWidth = 2.dp)
        Text("正在加载项目", color = TiduanSemanticColor.textSecondary, style = MaterialTheme.typography.bodyMedium)
    }
}

/**
 * The project's drawable when its icon key has one, else the fallback vector.
 */
@Composable
internal fun TiduanProjectIcon(
    iconAsset: String?,
    fallback: ImageVector,
    modifier: Modifier = Modifier.size(40.dp),
) {
    // A null key skips the lookup, and tiduanExerciseIconResourceId yields null for keys without a
    // drawable; both cases reach the fallback.
    val resourceId = iconAsset?.tiduanExerciseIconResourceId()
    if (resourceId != null) {
        // Drawables keep their own colors; only the fallback vector is tinted.
        Image(painter = painterResource(resourceId), contentDescription = null, modifier = modifier)
    } else {
        Icon(fallback, contentDescription = null, modifier = modifier, tint = TiduanSemanticColor.tint)
    }
}
