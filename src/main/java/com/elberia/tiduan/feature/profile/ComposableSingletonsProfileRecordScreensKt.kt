/*
 * Composable lambdas for a back icon, report actions and outcome dialog labels, each stored once
 * as a top-level value; RowScope-receiver ones fit button-style content slots, the plain ones any
 * composable slot.
 */
package com.elberia.tiduan.feature.profile

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.outlined.KeyboardArrowLeft
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color

import com.elberia.tiduan.core.design.TiduanSemanticColor

/**
 * A fixed white tint replaces the inherited content color; the string is the icon's accessibility
 * description.
 */
internal val backIconContent: @Composable () -> Unit =
    { Icon(Icons.AutoMirrored.Outlined.KeyboardArrowLeft, "返回", tint = Color.White) }

internal val reportText: @Composable () -> Unit =
    { Text("举报") }

/**
 * Uses the error semantic color rather than the inherited content color.
 */
internal val withdrawReportText: @Composable RowScope.() -> Unit =
    { Text("撤回举报", color = TiduanSemanticColor.error) }

internal val operationCompletedText: @Composable () -> Unit =
    { Text("操作完成") }

internal val failureConfirmText: @Composable RowScope.() -> Unit =
    { Text("知道了") }

internal val operationFailedText: @Composable () -> Unit =
    { Text("操作失败") }

internal val successConfirmText: @Composable RowScope.() -> Unit =
    { Text("知道了") }
