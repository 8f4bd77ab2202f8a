/*
 * Renders the team VIP purchase screen and a compact row that links to it. The screen takes the
 * plans in uiState and keeps only the team-scoped VIP plans with a month, year or lifetime period,
 * sorted in that order. It clears the last payment result and requests membership data whenever
 * the team id changes. Tapping a purchasable plan opens the payment channel dialog, and choosing
 * WeChat passes the plan to onPurchase. The loading, error and purchase-result data all arrive
 * through uiState from the caller; the only local state is each plan row's dialog flag.
 */
package com.elberia.tiduan.feature.teams

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.rounded.ArrowBack
import androidx.compose.material.icons.outlined.CheckCircle
import androidx.compose.material.icons.outlined.Lock
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalUriHandler
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import com.elberia.tiduan.R
import com.elberia.tiduan.core.design.TiduanCard
import com.elberia.tiduan.core.design.TiduanEdgeToEdgeScaffold
import com.elberia.tiduan.core.design.TiduanErrorCard
import com.elberia.tiduan.core.design.TiduanLoadingCard
import com.elberia.tiduan.core.design.TiduanPalette
import com.elberia.tiduan.core.design.TiduanPaymentChannelDialog
import com.elberia.tiduan.core.design.TiduanPaymentResultCard
import com.elberia.tiduan.core.design.TiduanScreenColumn
import com.elberia.tiduan.core.design.TiduanSemanticColor
import com.elberia.tiduan.core.design.TiduanSystemBarAppearance
import com.elberia.tiduan.core.design.TiduanTopNavigationBar
import com.elberia.tiduan.core.team.TeamType
import com.elberia.tiduan.core.team.TeamView
import com.elberia.tiduan.core.tiduan.BillingProvider
import com.elberia.tiduan.core.tiduan.TiduanEntitlementView
import com.elberia.tiduan.core.tiduan.TiduanSubscriptionPeriod
import com.elberia.tiduan.core.tiduan.TiduanSubscriptionPlanView
import com.elberia.tiduan.core.tiduan.TiduanSubscriptionPlatform
import com.elberia.tiduan.core.tiduan.TiduanSubscriptionScope
import com.elberia.tiduan.core.tiduan.TiduanSubscriptionTier
import com.elberia.tiduan.core.tiduan.displayTargetName
import com.elberia.tiduan.core.tiduan.formattedValidUntil
import com.elberia.tiduan.core.tiduan.isLifetime
import com.elberia.tiduan.core.tiduan.tiduanTeamHasActiveVip
import com.elberia.tiduan.core.tiduan.tiduanTeamMembershipDisplayText
import java.text.NumberFormat
import java.util.Locale

/**
 * Stateless screen: every flag and message comes from uiState, and user actions go back out
 * through the callbacks. Cards appear top to bottom in this order: payment result, optional
 * notice, loading, benefits, plan list, current VIP, errors, and purchase information.
 */
@Composable
fun TiduanMembershipScreen(
    team: TeamView,
    uiState: TiduanMembershipUiState,
    onBack: () -> Unit,
    onLoadTeamMembership: (String, Boolean) -> Unit,
    onPurchase: (TiduanSubscriptionPlanView, BillingProvider) -> Unit,
    onClearPaymentResult: () -> Unit,
    modifier: Modifier = Modifier,
    noticeMessage: String? = null,
) {
    // Any teamType other than class_ gets the team wording, so an unexpected type still produces
    // readable text.
    val teamTypeName = stringResource(if (team.teamType == TeamType.class_) R.string.team_info_type_class else R.string.team_info_type_team)
    // A plan is listed only if it matches all three checks: team scope, VIP tier, and a visible
    // period. With the sort keys, a list holding year, lifetime and month plans shows month, year,
    // lifetime.
    val plans = uiState.plans
        .filter { it.scope == TiduanSubscriptionScope.team && it.tier == TiduanSubscriptionTier.vip && teamMembershipVisiblePlan(it) }
        .sortedBy(::planSortKey)
    // The entitlement is discarded unless tiduanTeamHasActiveVip accepts it for this team's id, so
    // the current-VIP card never shows another team's membership.
    val entitlement = uiState.entitlement?.takeIf { tiduanTeamHasActiveVip(it, team.id) }

    TiduanSystemBarAppearance(
        lightStatusBars = true,
        lightNavigationBars = true,
        navigationBarColor = TiduanSemanticColor.surfaceLight,
    )
    // Keyed on team.id, so this runs on first composition and again whenever the team changes. The
    // old payment result is cleared first, so a result from another team never sits next to the
    // new team's data. Then the load is requested with false as its second argument.
    LaunchedEffect(team.id) {
        onClearPaymentResult()
        onLoadTeamMembership(team.id, false)
    }

    TiduanEdgeToEdgeScaffold(
        modifier = modifier,
        topBar = {
            TiduanTopNavigationBar(
                title = stringResource(R.string.tiduan_membership_title, teamTypeName),
                navigationIcon = {
                    IconButton(onClick = onBack) {
                        membershipBackIcon()
                    }
                },
            )
        },
        applyNavigationBarPadding = true,
    ) { padding ->
        TiduanScreenColumn(
            modifier = Modifier
                .padding(padding)
                .verticalScroll(rememberScrollState())
                .fillMaxWidth(),
            contentPadding = PaddingValues(16.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp),
        ) {
            // Sits at the top of the column so the outcome of the latest purchase is seen first;
            // the order number comes from the latest prepay response, if there is one.
            MembershipPaymentResultSection(
                statusMessage = uiState.purchaseStatusMessage,
                errorMessage = uiState.purchaseErrorMessage,
                orderNo = uiState.latestPrepay?.order?.orderNo,
            )
            // Blank or null notices are skipped entirely rather than shown as an empty warning
            // card.
            if (!noticeMessage.isNullOrBlank()) {
                TiduanCard(modifier = Modifier.fillMaxWidth()) {
                    Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.CenterVertically) {
                        Icon(Icons.Outlined.Lock, contentDescription = null, tint = TiduanSemanticColor.warning)
                        Text(
                            text = noticeMessage,
                            color = TiduanSemanticColor.warning,
                            style = MaterialTheme.typography.bodyMedium,
                        )
                    }
                }
            }
            // One loading card covers both requests and stays up until the entitlement load and
            // the plan load have both finished.
            if (uiState.isLoadingEntitlement || uiState.isLoadingPlans) {
                TiduanLoadingCard(text = stringResource(R.string.tiduan_membership_loading))
            }

            TeamVipBenefitsCard()

            TiduanCard(modifier = Modifier.fillMaxWidth()) {
                Text(stringResource(R.string.tiduan_membership_team_target_title, teamTypeName), style = MaterialTheme.typography.titleMedium, color = TiduanSemanticColor.textPrimary)
                MembershipInfoRow(
                    label = stringResource(R.string.tiduan_membership_target_label),
                    value = stringResource(R.string.tiduan_membership_target_value, teamTypeName, team.name),
                )
                // The empty-plans message waits for plan loading to end. While loading with no
                // plans, the else branch iterates an empty list and draws nothing.
                if (plans.isEmpty() && !uiState.isLoadingPlans) {
                    Text(stringResource(R.string.tiduan_membership_no_plans), color = TiduanSemanticColor.textSecondary)
                } else {
                    // isCreatingPurchase is shared, so every row stops taking taps during a
                    // purchase. Only the row whose id equals purchasingPlanId gets isPurchasing
                    // set.
                    plans.forEach { plan ->
                        TiduanMembershipPlanRow(
                            plan = plan,
                            teamTypeName = teamTypeName,
                            isCreatingPurchase = uiState.isCreatingPurchase,
                            isPurchasing = uiState.isCreatingPurchase && uiState.purchasingPlanId == plan.id,
                            onPurchase = onPurchase,
                        )
                    }
                }
            }

            // Shown only when the filtered entitlement above survived the active-VIP check for
            // this team.
            entitlement?.let {
                CurrentTeamVipCard(entitlement = it, teamTypeName = teamTypeName)
            }

            // Entitlement and plan errors are shown separately, so both can appear at the same
            // time.
            MembershipErrorCard(uiState.entitlementErrorMessage)
            MembershipErrorCard(uiState.plansErrorMessage)
            TeamMembershipPurchaseInformationSection(teamName = team.name, teamTypeName = teamTypeName)
        }
    }
}

/**
 * Shows at most one result card. When both messages are null or blank, nothing is drawn.
 */
@Composable
private fun MembershipPaymentResultSection(
    statusMessage: String?,
    errorMessage: String?,
    orderNo: String?,
) {
    // An error message takes precedence over a status message.
    when {
        !errorMessage.isNullOrBlank() -> {
            TiduanPaymentResultCard(message = errorMessage, isError = true)
        }

        !statusMessage.isNullOrBlank() -> {
            // The order number is attached only to the success or status card, never to the error
            // card.
            TiduanPaymentResultCard(
                message = statusMessage,
                isError = false,
                supportingText = orderNo?.let { "订单 $it" },
            )
        }
    }
}

@Composable
private fun TeamVipBenefitsCard() {
    TiduanCard(modifier = Modifier.fillMaxWidth()) {
        teamVipBenefitsContent()
    }
}

/**
 * One plan line plus its own payment dialog. The line is clickable only when the plan has at least
 * one Android SKU and no purchase is being created, and the link colour marks exactly that state.
 */
@Composable
private fun TiduanMembershipPlanRow(
    plan: TiduanSubscriptionPlanView,
    teamTypeName: String,
    isCreatingPurchase: Boolean,
    isPurchasing: Boolean,
    onPurchase: (TiduanSubscriptionPlanView, BillingProvider) -> Unit,
) {
    // Keyed on plan.id, so if this row slot is reused for a different plan, an open dialog resets
    // to closed.
    var showPaymentChannelDialog by remember(plan.id) { mutableStateOf(false) }
    // Only SKUs for the Android platform count; a plan offered only on other platforms is shown as
    // unavailable and cannot be tapped.
    val androidSku = plan.skus.filter { it.platform == TiduanSubscriptionPlatform.android }
    // The cheapest Android SKU sets the shown price. For example, SKUs at 1990 and 2990 minor
    // units show 1990.
    val androidProduct = androidSku.minByOrNull { it.amountMinor }
    val priceText = if (androidSku.isEmpty()) {
        stringResource(R.string.tiduan_membership_product_unavailable)
    } else {
        androidProduct?.let { formatMinorAmount(it.amountMinor, it.currency) } ?: "选择支付方式"
    }
    val displayName = teamMembershipDisplayName(plan, teamTypeName)
    // The clickable modifier comes before the padding, so the 4 dp vertical padding is inside the
    // tap target.
    Column(
        verticalArrangement = Arrangement.spacedBy(4.dp),
        modifier = Modifier
            .fillMaxWidth()
            .clickable(enabled = androidSku.isNotEmpty() && !isCreatingPurchase) {
                showPaymentChannelDialog = true
            }
            .padding(vertical = 4.dp),
    ) {
        Text(
            text = displayName,
            style = MaterialTheme.typography.bodyLarge,
            color = if (androidSku.isNotEmpty() && !isCreatingPurchase) TiduanSemanticColor.link else TiduanSemanticColor.textPrimary,
            maxLines = 1,
            overflow = TextOverflow.Ellipsis,
        )
        Text(
            text = priceText,
            style = MaterialTheme.typography.bodyMedium,
            color = if (androidSku.isNotEmpty() && !isCreatingPurchase) TiduanSemanticColor.link else TiduanSemanticColor.textSecondary,
        )
    }
    // The dialog offers only the WeChat action. Choosing it closes the dialog first and then
    // reports the plan with BillingProvider.wechat.
    if (showPaymentChannelDialog) {
        TiduanPaymentChannelDialog(
            isPurchasing = isPurchasing,
            onDismiss = { showPaymentChannelDialog = false },
            onWeChatPay = {
                showPaymentChannelDialog = false
                onPurchase(plan, BillingProvider.wechat)
            },
        )
    }
}

@Composable
private fun TeamMembershipBenefitRow(text: String) {
    Row(
        modifier = Modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.spacedBy(8.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Icon(Icons.Outlined.CheckCircle, contentDescription = null, tint = TiduanPalette.brandDarkGreen)
        Text(text = text, color = TiduanSemanticColor.textPrimary)
    }
}

@Composable
private fun TeamMembershipPurchaseInformationSection(
    teamName: String,
    teamTypeName: String,
) {
    // Read while composing, because the link taps below happen outside composition, where the
    // local cannot be read.
    val uriHandler = LocalUriHandler.current
    TiduanCard(modifier = Modifier.fillMaxWidth()) {
        Text(
            text = "会员购买说明",
            style = MaterialTheme.typography.titleMedium,
        )
        // Both the team type and the team name are put into the text, so the user sees exactly
        // which team the VIP will be bound to.
        Text(
            text = "${teamTypeName}「$teamName」VIP 会开通到该${teamTypeName}，权益以当前登录账号和服务器校验结果为准。",
            color = TiduanSemanticColor.textSecondary,
        )
        Text(
            text = "团队 VIP 当前为固定期限一次性购买，不会自动续订；价格、周期和扣费信息以购买按钮和支付确认页为准。",
            color = TiduanSemanticColor.textSecondary,
        )
        Text(
            text = "购买完成后会员权益以服务器同步结果为准，可重新进入会员页刷新当前权益。",
            color = TiduanSemanticColor.textSecondary,
        )
        Text(
            text = "继续购买表示你已阅读并同意用户协议，并了解我们会按照隐私政策处理相关信息。",
            color = TiduanSemanticColor.textSecondary,
        )
        // Each button opens its fixed document address through the platform URI handler. The
        // middle dot only separates the two labels visually.
        Row(horizontalArrangement = Arrangement.spacedBy(12.dp), verticalAlignment = Alignment.Top) {
            TextButton(onClick = { uriHandler.openUri("https://app.example/docs/privacy") }) { privacyLinkLabel() }
            Text("·", color = TiduanSemanticColor.textSecondary)
            TextButton(onClick = { uriHandler.openUri("https://app.example/docs/terms") }) { termsLinkLabel() }
        }
    }
}

/**
 * Draws the target name and expiry of a VIP that the caller has already checked as active for this
 * team.
 */
@Composable
private fun CurrentTeamVipCard(
    entitlement: TiduanEntitlementView,
    teamTypeName: String,
) {
    TiduanCard(modifier = Modifier.fillMaxWidth()) {
        Text(stringResource(R.string.tiduan_membership_current_title, teamTypeName), color = TiduanSemanticColor.textPrimary, style = MaterialTheme.typography.titleMedium)
        MembershipInfoRow(label = stringResource(R.string.tiduan_membership_entitlement_label), value = entitlement.displayTargetName)
        // Lifetime entitlements get the validity-period label instead of the valid-until label.
        // The value shown is formattedValidUntil in both cases.
        MembershipInfoRow(
            label = stringResource(if (entitlement.isLifetime) R.string.tiduan_membership_valid_period_label else R.string.tiduan_membership_valid_until_label),
            value = entitlement.formattedValidUntil,
        )
    }
}

@Composable
private fun MembershipErrorCard(errorMessage: String?) {
    // Only null hides the card; an empty string still draws one.
    if (errorMessage == null) return
    TiduanErrorCard(message = errorMessage)
}

@Composable
private fun MembershipInfoRow(label: String, value: String) {
    // The label takes the leftover width and ends in an ellipsis, so a long value keeps its room
    // for up to two lines.
    Row(modifier = Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(10.dp), verticalAlignment = Alignment.CenterVertically) {
        Text(
            text = label,
            modifier = Modifier.weight(1f),
            color = TiduanSemanticColor.textSecondary,
            maxLines = 1,
            overflow = TextOverflow.Ellipsis,
        )
        Text(
            text = value,
            color = TiduanSemanticColor.textPrimary,
            maxLines = 2,
            overflow = TextOverflow.Ellipsis,
        )
    }
}

/**
 * Compact, tappable entry for team VIP status, meant for use outside this screen. Its active check
 * uses the same helper as the membership screen, so both agree on the result.
 */
@Composable
fun TeamMembershipInfoRow(
    entitlement: TiduanEntitlementView?,
    isLoading: Boolean,
    onClick: () -> Unit,
    team: TeamView,
    modifier: Modifier = Modifier,
) {
    val teamTypeName = stringResource(if (team.teamType == TeamType.class_) R.string.team_info_type_class else R.string.team_info_type_team)
    // The entitlement may be null; the result only changes the status text colour.
    val hasActiveVip = tiduanTeamHasActiveVip(entitlement, team.id)

    Row(
        modifier = modifier
            .fillMaxWidth()
            .clickable(onClick = onClick),
        horizontalArrangement = Arrangement.spacedBy(10.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Text(
            text = stringResource(R.string.tiduan_membership_team_row_label, teamTypeName),
            modifier = Modifier.weight(1f),
            style = MaterialTheme.typography.bodyMedium,
            color = TiduanSemanticColor.textSecondary,
            maxLines = 1,
            overflow = TextOverflow.Ellipsis,
        )
        // While loading, a progress indicator takes the place of the status text entirely, so old
        // text is not shown during a refresh.
        when {
            isLoading -> {
                CircularProgressIndicator(modifier = Modifier.height(18.dp), strokeWidth = 2.dp)
            }
            else -> {
                // The status text is coloured primary when the team has no active VIP and
                // onSurfaceVariant when it does.
                Text(
                    text = entitlement.tiduanTeamMembershipDisplayTextForRow(),
                    color = if (hasActiveVip) MaterialTheme.colorScheme.onSurfaceVariant else MaterialTheme.colorScheme.primary,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                )
            }
        }
        Text(text = ">", color = MaterialTheme.colorScheme.outline)
    }
}

/**
 * Thin nullable-receiver wrapper, so the row can call the shared display-text helper on a possibly
 * null entitlement.
 */
private fun TiduanEntitlementView?.tiduanTeamMembershipDisplayTextForRow(): String = tiduanTeamMembershipDisplayText(this)

/**
 * Smaller keys sort first, so the visible periods come out as month, year, lifetime. Quarter and
 * unknown sort after them.
 */
private fun planSortKey(plan: TiduanSubscriptionPlanView): Int = when (plan.period) {
    TiduanSubscriptionPeriod.month -> 1
    TiduanSubscriptionPeriod.year -> 2
    TiduanSubscriptionPeriod.lifetime -> 3
    TiduanSubscriptionPeriod.quarter -> 90
    TiduanSubscriptionPeriod.unknown -> 100
}

/**
 * Maps each period to its string resource; unknown falls back to the month label.
 */
private fun TiduanSubscriptionPeriod.getTitleRes(): Int = when (this) {
    TiduanSubscriptionPeriod.month -> R.string.tiduan_membership_period_month
    TiduanSubscriptionPeriod.year -> R.string.tiduan_membership_period_year
    TiduanSubscriptionPeriod.lifetime -> R.string.tiduan_membership_period_lifetime
    TiduanSubscriptionPeriod.quarter -> R.string.tiduan_membership_period_quarter
    TiduanSubscriptionPeriod.unknown -> R.string.tiduan_membership_period_month
}

private fun teamMembershipDisplayName(plan: TiduanSubscriptionPlanView, teamTypeName: String): String {
    // The three visible periods get built names with the team type put in front. Any other period
    // uses the plan's own name, or a generic VIP name when that is blank.
    return when (plan.period) {
        TiduanSubscriptionPeriod.month -> "$teamTypeName VIP 月度会员"
        TiduanSubscriptionPeriod.year -> "$teamTypeName VIP 年度会员"
        TiduanSubscriptionPeriod.lifetime -> "$teamTypeName VIP 永久会员"
        else -> plan.displayName.ifBlank { "VIP 会员" }
    }
}

/**
 * Must stay in line with the period names above, since only these three periods reach the plan
 * list.
 */
private fun teamMembershipVisiblePlan(plan: TiduanSubscriptionPlanView): Boolean = plan.period == TiduanSubscriptionPeriod.month ||
    plan.period == TiduanSubscriptionPeriod.year ||
    plan.period == TiduanSubscriptionPeriod.lifetime

private fun formatMinorAmount(amountMinor: Int, currency: String): String {
    // Assumes two minor units per major unit. For example, 1990 becomes 19.9.
    val value = amountMinor.toDouble() / 100.0
    // CNY uses the China locale's currency formatter. Any other currency prints its code and two
    // decimals with US formatting, so 1990 in USD gives "USD 19.90".
    return if (currency == "CNY") NumberFormat.getCurrencyInstance(Locale.CHINA).format(value) else String.format(Locale.US, "$currency %.2f", value)
}

/**
 * The auto-mirrored arrow flips in right-to-left layouts. The content description lets
 * accessibility services announce the back action.
 */
@Composable
private fun membershipBackIcon() {
    Icon(
        imageVector = Icons.AutoMirrored.Rounded.ArrowBack,
        contentDescription = "返回",
        tint = TiduanSemanticColor.textPrimary,
    )
}

/**
 * What team VIP unlocks, as the features gated by it in this package: records of every date,
 * task score statistics and the larger member limit.
 */
@Composable
private fun teamVipBenefitsContent() {
    Text("VIP 权益", color = TiduanSemanticColor.textPrimary, style = MaterialTheme.typography.titleMedium)
    // Each benefit is prefixed with a middle dot and drawn in secondary colour below the title.
    listOf(
        "查看任意日期的成员打卡记录",
        "查看打卡任务的成绩统计",
        "提升成员人数上限",
    ).forEach { benefit ->
        Text("· $benefit", color = TiduanSemanticColor.textSecondary)
    }
}

@Composable
private fun privacyLinkLabel() {
    Text("隐私政策")
}

@Composable
private fun termsLinkLabel() {
    Text("用户协议")
}
