/*
 * Composable lambdas stored once as top-level values to pass as slot content; those with a
 * RowScope receiver only run inside row-scoped slots such as button content.
 */
package com.elberia.tiduan.feature.profile

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.RowScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Close
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

internal val closeIconContent: @Composable () -> Unit =
    { Icon(Icons.Outlined.Close, "关闭") }

internal val userAgreementText: @Composable RowScope.() -> Unit =
    { Text("用户协议") }

internal val privacyPolicyText: @Composable RowScope.() -> Unit =
    { Text("隐私政策") }

/**
 * Shows a titleMedium heading, then one MembershipBenefitRow per title from
 * personalMembershipBenefitTitles(), in list order; an empty list leaves only the heading.
 */
internal val membershipBenefitsContent: @Composable ColumnScope.() -> Unit =
    {
        Text("会员权益", style = MaterialTheme.typography.titleMedium)
        personalMembershipBenefitTitles().forEach { MembershipBenefitRow(it) }
    }
