/*
 * Holds fixed composable lambdas for the home screen, its project management list and its score
 * editor. They cover icons with screen-reader descriptions, dialog titles, button labels, field
 * labels, loading rows and an empty state. Each one is a val, created once when the object
 * initializes, so a caller that passes it as slot content gets the same instance on every
 * recomposition. A lambda with a receiver scope can only be used where that scope is supplied: a
 * lazy list item, a column body or a button's row content.
 */
package com.elberia.tiduan.feature.home

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Add
import androidx.compose.material.icons.outlined.ArrowDownward
import androidx.compose.material.icons.outlined.ArrowUpward
import androidx.compose.material.icons.outlined.Delete
import androidx.compose.material.icons.outlined.Edit
import androidx.compose.material.icons.outlined.GridView
import androidx.compose.material.icons.outlined.Refresh
import androidx.compose.material.icons.outlined.Visibility
import androidx.compose.material.icons.outlined.VisibilityOff
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import com.elberia.tiduan.core.design.TiduanEmptyState
import com.elberia.tiduan.core.design.TiduanSemanticColor

@Suppress("ktlint:standard:function-naming", "ktlint:standard:property-naming", "ktlint:standard:no-blank-line-in-list")
object ComposableSingletonsTiduanHomeScreenKt {
    /**
     * The LazyItemScope receiver is ignored, so the card looks the same in any lazy list position.
     */
    internal val loadingCardItem: @Composable ((LazyItemScope.() -> Unit)) = { TiduanHomeLoadingCard() }

    /**
     * The description string is the icon's only label for accessibility services, since no visible
     * text accompanies it.
     */
    internal val reloadStatsIcon: @Composable () -> Unit = { Icon(Icons.Outlined.Refresh, "重新加载统计") }

    internal val settingProjectIcon: @Composable () -> Unit = { TiduanProjectIcon("setting", Icons.Outlined.GridView) }

    /**
     * An 18dp spinner with a 2dp stroke and 10dp spacing keeps the indicator about the height of
     * the text line beside it.
     */
    internal val loadingExerciseProjectsRow: @Composable (ColumnScope.() -> Unit) = {
        Row(
            horizontalArrangement = Arrangement.spacedBy(10.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            CircularProgressIndicator(modifier = Modifier.size(18.dp), strokeWidth = 2.dp)
            // This uses bodySmall, while the otherwise identical project loading row below uses
            // bodyMedium, so the two rows differ in text size.
            Text("正在加载体锻项目", color = TiduanSemanticColor.textSecondary, style = MaterialTheme.typography.bodySmall)
        }
    }

    /**
     * This holds the same text as editorErrorCloseButtonText but is a separate instance, so
     * editing one label leaves the other unchanged.
     */
    internal val closeButtonText: @Composable (RowScope.() -> Unit) = { Text("关闭") }

    internal val operationFailedTitle: @Composable () -> Unit = { Text("操作失败") }

    internal val addProjectIcon: @Composable () -> Unit = { Icon(Icons.Outlined.Add, "新建项目") }

    internal val projectManagementLoadingItem: @Composable ((LazyItemScope.() -> Unit)) = { TiduanProjectManagementLoadingRow() }

    internal val shownOnHomeHeading: @Composable (LazyItemScope.() -> Unit) = {
        Text("首页显示", color = TiduanSemanticColor.textPrimary, style = MaterialTheme.typography.titleMedium)
    }

    /**
     * The description directs the user to the available projects list rendered beneath this
     * section.
     */
    internal val noShownProjectsEmptyState: @Composable (LazyItemScope.() -> Unit) = {
        TiduanEmptyState("暂无显示项目", description = "从下方可选项目添加到首页。")
    }

    internal val moveUpIcon: @Composable () -> Unit = { Icon(Icons.Outlined.ArrowUpward, "上移") }

    internal val moveDownIcon: @Composable () -> Unit = { Icon(Icons.Outlined.ArrowDownward, "下移") }

    /**
     * This matches editAvailableProjectIcon exactly; the visible and available lists keep separate
     * vals, so each can change on its own.
     */
    internal val editVisibleProjectIcon: @Composable () -> Unit = { Icon(Icons.Outlined.Edit, "编辑项目") }

    /**
     * The error tint sets the destructive action apart from the neutral icons beside it.
     */
    internal val deleteVisibleProjectIcon: @Composable () -> Unit = { Icon(Icons.Outlined.Delete, "删除项目", tint = TiduanSemanticColor.error) }

    internal val hideProjectIcon: @Composable () -> Unit = { Icon(Icons.Outlined.VisibilityOff, "隐藏项目") }

    internal val editAvailableProjectIcon: @Composable () -> Unit = { Icon(Icons.Outlined.Edit, "编辑项目") }

    internal val deleteAvailableProjectIcon: @Composable () -> Unit = { Icon(Icons.Outlined.Delete, "删除项目", tint = TiduanSemanticColor.error) }

    internal val showProjectIcon: @Composable () -> Unit = { Icon(Icons.Outlined.Visibility, "显示项目") }

    internal val loadingProjectsRow: @Composable (ColumnScope.() -> Unit) = {
        Row(
            horizontalArrangement = Arrangement.spacedBy(10.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            CircularProgressIndicator(modifier = Modifier.size(18.dp), strokeWidth = 2.dp)
            Text("正在加载项目", color = TiduanSemanticColor.textSecondary, style = MaterialTheme.typography.bodyMedium)
        }
    }

    internal val editorErrorCloseButtonText: @Composable (RowScope.() -> Unit) = { Text("关闭") }

    internal val submitFailedTitle: @Composable () -> Unit = { Text("提交失败") }

    internal val scoreLabel: @Composable () -> Unit = { Text("成绩") }

    /**
     * This lambda only displays the rule that the field may be left empty or must hold a number;
     * nothing in it checks the input.
     */
    internal val optionalNumberHint: @Composable () -> Unit = { Text("可留空；填写时请输入数字。") }

    internal val remarkLabel: @Composable () -> Unit = { Text("备注") }
}
