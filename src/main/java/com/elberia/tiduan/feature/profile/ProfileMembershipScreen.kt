/*
 * Renders the personal VIP membership page: payment result, optional notice, benefits, purchasable
 * plans, the active entitlement, load errors and purchase notes, all read from uiState.membership.
 * The screen never changes that state itself; it only calls onLoad, onPurchase and
 * onClearPaymentResult and keeps one local dialog flag per plan row. Plain helper functions turn
 * the state into texts or nullable presentation objects, and a null result hides its section.
 * Tapping an actionable plan opens a channel dialog, and choosing WeChat Pay calls onPurchase with
 * that plan.
 */
package com.elberia.tiduan.feature.profile

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.outlined.ArrowBack
import androidx.compose.material.icons.outlined.CheckCircle
import androidx.compose.material.icons.outlined.Lock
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
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.platform.LocalUriHandler
import androidx.compose.ui.unit.dp
import com.elberia.tiduan.core.design.TiduanCard
import com.elberia.tiduan.core.design.TiduanErrorCard
import com.elberia.tiduan.core.design.TiduanLoadingCard
import com.elberia.tiduan.core.design.TiduanPalette
import com.elberia.tiduan.core.design.TiduanPaymentChannelDialog
import com.elberia.tiduan.core.design.TiduanPaymentResultCard
import com.elberia.tiduan.core.design.TiduanSemanticColor
import com.elberia.tiduan.core.design.TiduanSystemBarAppearance
import com.elberia.tiduan.core.tiduan.BillingProvider
import com.elberia.tiduan.core.tiduan.TiduanEntitlementView
import com.elberia.tiduan.core.tiduan.TiduanSubscriptionPeriod
import com.elberia.tiduan.core.tiduan.TiduanSubscriptionPlanView
import com.elberia.tiduan.core.tiduan.TiduanSubscriptionPlatform
import com.elberia.tiduan.core.tiduan.TiduanSubscriptionSkuView
import java.text.NumberFormat
import java.util.Locale
import com.elberia.tiduan.core.tiduan.formattedValidUntil
import com.elberia.tiduan.core.tiduan.isLifetime
import com.elberia.tiduan.core.tiduan.tiduanPersonalHasActiveVip

@Composable
internal fun PersonalMembershipScreen(
    uiState: ProfileUiState,
    onBack: () -> Unit,
    onLoad: (Boolean) -> Unit,
    onPurchase: (TiduanSubscriptionPlanView, com.elberia.tiduan.core.tiduan.BillingProvider) -> Unit,
    onClearPaymentResult: () -> Unit,
    noticeMessage: String? = null,
) {
    TiduanSystemBarAppearance(true, true, TiduanSemanticColor.surfaceLight)
    // Keyed on Unit, this runs once each time the screen enters composition. The earlier payment
    // result is cleared before loading starts, so an old success or error card does not reappear
    // over the new load. Entry passes false to onLoad, while the reload button further down passes
    // true.
    LaunchedEffect(Unit) {
        onClearPaymentResult()
        onLoad(false)
    }
    SimpleTopPage(
        title = "个人 VIP",
        onBack = onBack,
        navigationIcon = {
            IconButton(onClick = onBack) {
                Icon(
                    imageVector = Icons.AutoMirrored.Outlined.ArrowBack,
                    contentDescription = null,
                )
            }
        },
    ) {
        val entitlement = uiState.membership.entitlement
        // True only when the entitlement is both active and lifetime. An expired lifetime
        // entitlement leaves every plan purchasable.
        val isLifetime = entitlement?.takeIf { tiduanPersonalHasActiveVip(it) }?.isLifetime == true
        // Placed first so a purchase outcome appears above the rest of the page.
        PersonalMembershipPaymentResultSection(
            statusMessage = uiState.membership.purchaseStatusMessage,
            errorMessage = uiState.membership.purchaseErrorMessage,
            orderNo = uiState.membership.latestPrepay?.order?.orderNo,
        )
        if (!noticeMessage.isNullOrBlank()) {
            TiduanCard(Modifier.fillMaxWidth()) {
                Row(
                    verticalAlignment = Alignment.CenterVertically,
                    horizontalArrangement = Arrangement.spacedBy(8.dp),
                ) {
                    Icon(
                        imageVector = Icons.Outlined.Lock,
                        contentDescription = null,
                        tint = TiduanSemanticColor.warning,
                    )
                    Text(
                        text = noticeMessage,
                        style = MaterialTheme.typography.bodyMedium,
                        color = TiduanSemanticColor.warning,
                    )
                }
            }
        }
        // The presentation object carries no data the screen uses. A non-null value only means
        // that the entitlement or the plans are still loading.
        personalMembershipLoadingPresentation(uiState.membership)?.let {
            TiduanLoadingCard("正在加载")
        }
        TiduanCard(Modifier.fillMaxWidth()) {
            personalMembershipBenefitTitles().forEach { title ->
                MembershipBenefitRow(title)
            }
        }
        TiduanCard(Modifier.fillMaxWidth()) {
            Text("个人 VIP", style = MaterialTheme.typography.titleMedium)
            // Shows the empty message only when there are no plans and none are loading. While
            // plans load with an empty list, the run branch executes but lists nothing, so the
            // card shows only its title. If every plan has a hidden period, the filter below also
            // leaves the card with just its title.
            personalMembershipEmptyPlansPresentation(uiState.membership)?.let {
                Text(it.message, color = MaterialTheme.colorScheme.onSurfaceVariant)
            } ?: run {
                uiState.membership.personalVipPlans
                    .filter(::personalMembershipVisiblePlan)
                    .sortedWith(compareBy { it.period })
                    .forEach { plan ->
                        PersonalMembershipPlanRow(
                            plan = plan,
                            isCreatingPurchase = uiState.membership.isCreatingPurchase,
                            isDisabledByLifetime = isLifetime,
                            isMembershipStatusReady = uiState.membership.hasLoadedEntitlement && !uiState.membership.isLoadingEntitlement,
                            isPurchasing = uiState.membership.isCreatingPurchase && uiState.membership.purchasingPlanId == plan.id,
                            onPurchase = onPurchase,
                        )
                    }
            }
        }
        // Shown only for an active VIP entitlement, using the same check as isLifetime above.
        entitlement?.takeIf { tiduanPersonalHasActiveVip(it) }?.let { activeEntitlement ->
            val presentation = personalMembershipEntitlementPresentation(activeEntitlement)
            TiduanCard(
                modifier = Modifier.fillMaxWidth(),
                contentPadding = PaddingValues(vertical = 12.dp),
            ) {
                Column(verticalArrangement = Arrangement.spacedBy(4.dp)) {
                    Text(
                        presentation.title,
                        modifier = Modifier.padding(horizontal = 16.dp),
                        style = MaterialTheme.typography.titleMedium,
                        color = TiduanSemanticColor.textPrimary,
                    )
                    PersonalMembershipEntitlementRow("权益", presentation.entitlementName)
                    PersonalMembershipEntitlementRow(presentation.validityLabel, presentation.validityText)
                }
            }
        }
        // Hidden while plans load, so a partly loaded list does not count as missing products.
        personalMembershipMissingProductsPresentation(
            plans = uiState.membership.personalVipPlans,
            isLoading = uiState.membership.isLoadingPlans,
        )?.let {
            PersonalMembershipMissingProductsSection(
                presentation = it,
                onReload = { onLoad(true) },
            )
        }
        uiState.membership.plansErrorMessage?.let {
            TiduanErrorCard(message = it)
        }
        uiState.membership.entitlementErrorMessage?.let {
            TiduanErrorCard(message = it)
        }
        // The raw entitlement is passed, and the presentation function applies the active-VIP
        // check itself.
        MembershipPurchaseInformationSection(
            personalMembershipPurchaseInformationPresentation(uiState.membership.entitlement),
        )
    }
}

@Composable
private fun PersonalMembershipPaymentResultSection(
    statusMessage: String?,
    errorMessage: String?,
    orderNo: String?,
) {
    // An error wins over a status message. If both are null or blank, nothing is drawn.
    when {
        !errorMessage.isNullOrBlank() -> TiduanPaymentResultCard(errorMessage, isError = true)
        !statusMessage.isNullOrBlank() -> TiduanPaymentResultCard(
            statusMessage,
            isError = false,
            supportingText = orderNo?.let { "订单 $it" },
        )
    }
}

@Composable
private fun PersonalMembershipEntitlementRow(
    label: String,
    value: String,
) {
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .padding(horizontal = 16.dp, vertical = 2.dp),
        horizontalArrangement = Arrangement.spacedBy(12.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Text(
            label,
            modifier = Modifier.weight(1f),
            style = MaterialTheme.typography.bodyMedium,
            color = TiduanSemanticColor.textPrimary,
        )
        Text(
            value,
            style = MaterialTheme.typography.bodyMedium,
            color = TiduanSemanticColor.textSecondary,
        )
    }
}

@Composable
private fun PersonalMembershipPlanRow(
    plan: TiduanSubscriptionPlanView,
    isCreatingPurchase: Boolean,
    isDisabledByLifetime: Boolean,
    isMembershipStatusReady: Boolean,
    isPurchasing: Boolean,
    onPurchase: (TiduanSubscriptionPlanView, com.elberia.tiduan.core.tiduan.BillingProvider) -> Unit,
) {
    // Keyed on plan.id, so a row reused for a different plan starts with its dialog closed.
    var showChannelDialog by remember(plan.id) { mutableStateOf(false) }
    val androidSkus = personalMembershipAndroidSkus(plan)
    // A plan can be bought only when it has store SKUs, the membership status is known,
    // no purchase is running and the user is not already a lifetime member.
    val isConfigured = androidSkus.isNotEmpty() && isMembershipStatusReady
    val isActionable = isConfigured && !isCreatingPurchase && !isDisabledByLifetime
    // Lifetime members see plans dimmed to 0.42 opacity but still listed.
    val rowAlpha = if (isDisabledByLifetime) 0.42f else 1f
    // Lifetime is checked first, so the lifetime case never takes the link color, even though it
    // is also not actionable.
    val textColor = when {
        isDisabledByLifetime -> TiduanSemanticColor.textSecondary
        isActionable -> TiduanSemanticColor.link
        else -> TiduanSemanticColor.textPrimary
    }
    // Clickable comes before padding, so the vertical padding also counts as part of the tap area.
    // When isActionable is false, taps do nothing.
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .clickable(
                enabled = isActionable,
                onClick = { showChannelDialog = true },
            )
            .alpha(rowAlpha)
            .padding(vertical = 4.dp),
        verticalArrangement = Arrangement.spacedBy(4.dp),
    ) {
        Text(
            personalMembershipDisplayName(plan),
            color = textColor,
            style = MaterialTheme.typography.bodyLarge,
        )
        Text(
            personalMembershipPriceText(plan),
            style = MaterialTheme.typography.bodyMedium,
            color = if (isActionable) TiduanSemanticColor.link else TiduanSemanticColor.textSecondary,
        )
        if (isDisabledByLifetime) {
            Text(
                "当前已是个人永久会员，无需重复购买。",
                style = MaterialTheme.typography.bodySmall,
                color = TiduanSemanticColor.textSecondary,
            )
        }
    }
    // The dialog stays composed until it is dismissed or a channel is picked.
    if (showChannelDialog) {
        TiduanPaymentChannelDialog(
            isPurchasing = isPurchasing,
            onDismiss = { showChannelDialog = false },
            onWeChatPay = {
                showChannelDialog = false
                onPurchase(plan, com.elberia.tiduan.core.tiduan.BillingProvider.wechat)
            },
        )
    }
}

/**
 * Builds the texts for the active entitlement card. Lifetime entitlements get a plain validity
 * label, and others get an "until" label. The date text comes from formattedValidUntil either way.
 */
internal fun personalMembershipEntitlementPresentation(
    entitlement: TiduanEntitlementView,
): PersonalMembershipEntitlementPresentation {
    return PersonalMembershipEntitlementPresentation(
        title = "当前个人 VIP",
        entitlementName = personalMembershipEntitlementDisplayName(entitlement),
        validityLabel = if (entitlement.isLifetime) "有效期" else "有效期至",
        validityText = entitlement.formattedValidUntil,
    )
}

internal fun personalMembershipEntitlementDisplayName(entitlement: TiduanEntitlementView): String {
    // Blank and whitespace-only names count as missing. For example, "  Team A " becomes "Team A
    // VIP 会员", while null or "   " falls back to the generic personal VIP name.
    val targetName = entitlement.targetName?.trim()?.takeIf { it.isNotEmpty() }
    return targetName?.let { "$it VIP 会员" } ?: "个人 VIP 会员"
}

internal fun personalMembershipLoadingPresentation(
    state: ProfileMembershipState,
): PersonalMembershipLoadingPresentation? {
    // Returns a marker object while either load is running, and null once both have finished.
    return if (state.isLoadingEntitlement || state.isLoadingPlans) {
        PersonalMembershipLoadingPresentation(true)
    } else {
        null
    }
}

internal fun personalMembershipEmptyPlansPresentation(
    state: ProfileMembershipState,
): PersonalMembershipEmptyPlansPresentation? {
    // Not loading combined with an empty list means the plans loaded with no results, or no load
    // has begun.
    return if (state.personalVipPlans.isEmpty() && !state.isLoadingPlans) {
        PersonalMembershipEmptyPlansPresentation(message = "暂无可购买的 VIP 商品")
    } else {
        null
    }
}

/**
 * Returns a reloadable error presentation when visible plans lack Android SKUs and plans are not
 * loading. For example, with three visible plans of which one has only non-Android SKUs, the
 * message reports 1.
 */
internal fun personalMembershipMissingProductsPresentation(
    plans: List<TiduanSubscriptionPlanView>,
    isLoading: Boolean,
): PersonalMembershipMissingProductsPresentation? {
    val missingCount = personalMembershipMissingProductCount(plans)
    return if (!isLoading && missingCount > 0) {
        PersonalMembershipMissingProductsPresentation(
            message = "有 $missingCount 个商品暂不可用，请确认微信商品配置。",
            reloadTitle = "重新加载商品",
        )
    } else {
        null
    }
}

internal fun personalMembershipMissingProductCount(plans: List<TiduanSubscriptionPlanView>): Int {
    // Only visible periods are counted, so a quarter or unknown plan without Android SKUs never
    // raises the warning.
    return plans.count { personalMembershipVisiblePlan(it) && personalMembershipAndroidSkus(it).isEmpty() }
}

@Composable
internal fun PersonalMembershipMissingProductsSection(
    presentation: PersonalMembershipMissingProductsPresentation,
    onReload: () -> Unit,
) {
    TiduanErrorCard(
        message = presentation.message,
        actionText = presentation.reloadTitle,
        onAction = onReload,
    )
}

/**
 * A fixed list that does not depend on the user's state. Each entry becomes one check-marked row
 * in the benefits card.
 */
internal fun personalMembershipBenefitTitles(): List<String> {
    return listOf(
        "支持查看全部成绩统计",
        "记录提交视频最大时长 5 分钟",
        "云端视频固定期限会员在有效期内永久保存，到期后可继续保存 100 天内上传视频。永久会员保存 100 天内上传视频。",
        "支持创建多个小队/班级",
        "每天最多可提交 50 个记录",
    )
}

internal fun personalMembershipPurchaseInformationPresentation(
    activeEntitlement: TiduanEntitlementView?,
): PersonalMembershipPurchaseInformationPresentation {
    // Inactive entitlements are treated as none. Lifetime is tested first because a lifetime
    // entitlement also satisfies the non-null branch.
    val vipEntitlement = activeEntitlement?.takeIf { tiduanPersonalHasActiveVip(it) }
    return PersonalMembershipPurchaseInformationPresentation(
        title = "会员购买说明",
        managementNotice = when {
            vipEntitlement?.isLifetime == true -> "当前个人永久会员已生效。"
            vipEntitlement != null -> "当前个人 VIP 有效，购买其他套餐前请确认当前权益状态。"
            else -> null
        },
        notes = listOf(
            "月度会员、年度会员和永久会员均为一次性购买商品，不会自动续订；价格与周期以购买按钮和支付确认页为准。",
            "购买完成后会员权益以服务器同步结果为准，可重新进入会员页刷新当前权益。",
        ),
    )
}

@Composable
internal fun MembershipPurchaseInformationSection(
    presentation: PersonalMembershipPurchaseInformationPresentation,
) {
    // Read during composition, because CompositionLocals cannot be read inside the click lambdas
    // below.
    val uriHandler = LocalUriHandler.current
    TiduanCard(Modifier.fillMaxWidth()) {
        Text(presentation.title, style = MaterialTheme.typography.titleMedium)
        presentation.managementNotice?.let {
            Text(it, color = MaterialTheme.colorScheme.onSurfaceVariant)
        }
        // Each note is a separate paragraph, shown in list order.
        presentation.notes.forEach { note ->
            Text(note, color = MaterialTheme.colorScheme.onSurfaceVariant)
        }
        Text(
            "继续购买表示你已阅读并同意用户协议，并了解我们会按照隐私政策处理相关信息。",
            color = MaterialTheme.colorScheme.onSurfaceVariant,
        )
        Row(
            horizontalArrangement = Arrangement.spacedBy(12.dp),
            verticalAlignment = Alignment.Top,
        ) {
            TextButton(onClick = { uriHandler.openUri("https://app.example/docs/privacy") }) {
                Text("隐私政策")
            }
            Text("·", color = TiduanSemanticColor.textSecondary)
            TextButton(onClick = { uriHandler.openUri("https://app.example/docs/terms") }) {
                Text("用户协议")
            }
        }
    }
}

/**
 * Delegates straight to MembershipPurchaseInformationSection with the same presentation.
 */
@Composable
internal fun PersonalMembershipPurchaseInformationSection(
    presentation: PersonalMembershipPurchaseInformationPresentation,
) {
    MembershipPurchaseInformationSection(presentation)
}

@Composable
internal fun MembershipBenefitRow(title: String) {
    Row(
        modifier = Modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.spacedBy(8.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Icon(
            imageVector = Icons.Outlined.CheckCircle,
            contentDescription = null,
            tint = TiduanPalette.brandDarkGreen,
        )
        Text(title, color = TiduanSemanticColor.textPrimary)
    }
}

/**
 * Only month, year and lifetime plans are shown or counted as missing. Quarter and unknown plans
 * are filtered out everywhere in this screen.
 */
internal fun personalMembershipVisiblePlan(plan: TiduanSubscriptionPlanView): Boolean {
    return plan.period == TiduanSubscriptionPeriod.month ||
        plan.period == TiduanSubscriptionPeriod.year ||
        plan.period == TiduanSubscriptionPeriod.lifetime
}

/**
 * Visible periods get fixed names. The else branch, reached only by quarter and unknown, uses the
 * plan's own displayName, or the period text if that is blank.
 */
internal fun personalMembershipDisplayName(plan: TiduanSubscriptionPlanView): String {
    return when (plan.period) {
        TiduanSubscriptionPeriod.month -> "个人 VIP 月度会员"
        TiduanSubscriptionPeriod.year -> "个人 VIP 年度会员"
        TiduanSubscriptionPeriod.lifetime -> "个人 VIP 永久会员"
        else -> plan.displayName.ifBlank { personalMembershipPeriodText(plan.period) }
    }
}

/**
 * Non-null means the empty-plans message replaces the plan list.
 */
internal data class PersonalMembershipEmptyPlansPresentation(
    val message: String,
)

/**
 * Only SKUs sold on Android can be bought here; a plan without one is listed but not actionable.
 */
internal fun personalMembershipAndroidSkus(plan: TiduanSubscriptionPlanView): List<TiduanSubscriptionSkuView> =
    plan.skus.filter { it.platform == TiduanSubscriptionPlatform.android }

/**
 * The cheapest Android SKU gives the price; without one the plan reads as unavailable.
 */
internal fun personalMembershipPriceText(plan: TiduanSubscriptionPlanView): String {
    // Picks the lowest amountMinor among Android SKUs. For example, CNY 1990 becomes 19.9 and is
    // formatted with the China locale's currency format, while USD 1990 gives "USD 19.90".
    val sku = personalMembershipAndroidSkus(plan).minByOrNull { it.amountMinor } ?: return "商品暂不可用"
    val value = sku.amountMinor.toDouble() / 100.0
    // Every currency is treated as having two minor digits; Locale.US keeps the decimal dot.
    return if (sku.currency == "CNY") {
        NumberFormat.getCurrencyInstance(Locale.CHINA).format(value)
    } else {
        String.format(Locale.US, "${sku.currency} %.2f", value)
    }
}

/**
 * This when lists every period with no else branch. Adding a period value fails compilation here
 * and in the sort key until both are extended.
 */
internal fun personalMembershipPeriodText(period: TiduanSubscriptionPeriod): String = when (period) {
    TiduanSubscriptionPeriod.month -> "月度"
    TiduanSubscriptionPeriod.quarter -> "季度"
    TiduanSubscriptionPeriod.year -> "年度"
    TiduanSubscriptionPeriod.lifetime -> "永久"
    TiduanSubscriptionPeriod.unknown -> "VIP 会员"
}

/**
 * A lower key sorts first: month, year, lifetime; quarter and unknown come last.
 */
internal fun personalMembershipPlanSortKey(plan: TiduanSubscriptionPlanView): Int = when (plan.period) {
    TiduanSubscriptionPeriod.month -> 1
    TiduanSubscriptionPeriod.year -> 2
    TiduanSubscriptionPeriod.lifetime -> 3
    // The large gaps leave room to add keys between the visible periods and the trailing ones.
    TiduanSubscriptionPeriod.quarter -> 90
    TiduanSubscriptionPeriod.unknown -> 100
}
