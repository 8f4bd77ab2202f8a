/*
 * Drives the team membership screen: it loads subscription plans and a team's entitlement, and
 * runs a WeChat purchase from purchase intent through prepay, the WeChat SDK and backend
 * confirmation. Every public method writes into one state flow that the UI observes. Each
 * coroutine remembers the team it started for and drops its result if the state's teamId has
 * changed by the time it finishes. Errors become display text through one shared helper.
 */
package com.elberia.tiduan.feature.teams

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.elberia.tiduan.core.network.tiduanApiErrorMessage
import com.elberia.tiduan.core.tiduan.BillingOrderStatus
import com.elberia.tiduan.core.tiduan.BillingProvider
import com.elberia.tiduan.core.tiduan.TiduanSubscriptionPlanView
import com.elberia.tiduan.core.tiduan.TiduanSubscriptionRepository
import com.elberia.tiduan.core.tiduan.TiduanSubscriptionScope
import com.elberia.tiduan.core.wechat.WeChatPayLauncher
import com.elberia.tiduan.core.wechat.WeChatPaymentResult
import java.util.concurrent.CancellationException
import javax.inject.Inject
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

class TiduanMembershipViewModel @Inject constructor(
    private val subscriptionRepository: TiduanSubscriptionRepository,
    private val weChatPayLauncher: WeChatPayLauncher,
) : ViewModel() {
    private val mutableUiState = MutableStateFlow(TiduanMembershipUiState())
    val uiState: StateFlow<TiduanMembershipUiState> = mutableUiState.asStateFlow()

    /**
     * Loads plans and entitlement for a trimmed team id. Without force it returns early when that
     * team is already fully loaded, so repeated calls from the UI cost nothing.
     */
    fun loadTeamMembership(teamId: String, force: Boolean = false) {
        val normalizedTeamId = teamId.trim()
        if (normalizedTeamId.isEmpty()) {
            mutableUiState.update {
                it.copy(
                    entitlementErrorMessage = InvalidTeamMessage,
                    isLoadingEntitlement = false,
                    isLoadingPlans = false,
                    plansErrorMessage = null,
                    teamId = null,
                )
            }
            return
        }

        val current = mutableUiState.value
        // hasLoadedTeamMembership is true only after both loads finish, so a call made while a
        // load is still running starts a second one.
        if (!force && current.teamId == normalizedTeamId && current.hasLoadedTeamMembership) {
            return
        }

        // Both loads are marked pending before the coroutine starts, and teamId is set here so the
        // check at the end has something to compare against.
        mutableUiState.update {
            it.copy(
                teamId = normalizedTeamId,
                hasLoadedEntitlement = false,
                hasLoadedPlans = false,
                isLoadingPlans = true,
                isLoadingEntitlement = true,
                entitlementErrorMessage = null,
                plansErrorMessage = null,
            )
        }
        viewModelScope.launch {
            val currentState = mutableUiState.value
            // Plans fall back to what state held when the coroutine started, so a failed fetch
            // keeps the last list and only sets plansErrorMessage.
            var plans = currentState.plans
            var plansLoadError: String? = null
            try {
                plans = subscriptionRepository.plans()
            } catch (error: CancellationException) {
                throw error
            } catch (error: Throwable) {
                plansLoadError = userFacingMessage(error, DefaultPlansErrorMessage)
            }

            // The entitlement fetch runs after the plans fetch, not alongside it, and on failure
            // keeps the entitlement held in state at launch.
            var entitlement = currentState.entitlement
            var entitlementLoadError: String? = null
            try {
                entitlement = subscriptionRepository.teamEntitlement(normalizedTeamId)
            } catch (error: CancellationException) {
                throw error
            } catch (error: Throwable) {
                entitlementLoadError = userFacingMessage(error, DefaultEntitlementErrorMessage)
            }

            // Results for a team that is no longer selected are dropped.
            mutableUiState.update {
                // update is inline, so this return leaves the coroutine without writing anything;
                // loading team A and then switching to B means A's results never land.
                if (it.teamId != normalizedTeamId) return@launch
                it.copy(
                    entitlement = entitlement,
                    hasLoadedEntitlement = true,
                    hasLoadedPlans = true,
                    isLoadingPlans = false,
                    isLoadingEntitlement = false,
                    entitlementErrorMessage = entitlementLoadError,
                    plans = plans,
                    plansErrorMessage = plansLoadError,
                )
            }
        }
    }

    /**
     * Reloads only the entitlement, leaving plans and hasLoadedPlans as they are; unlike
     * loadTeamMembership it never skips an already loaded team.
     */
    fun refreshTeamEntitlement(teamId: String) {
        val normalizedTeamId = teamId.trim()
        if (normalizedTeamId.isEmpty()) {
            mutableUiState.update { it.copy(entitlementErrorMessage = InvalidTeamMessage) }
            return
        }

        mutableUiState.update {
            it.copy(
                teamId = normalizedTeamId,
                hasLoadedEntitlement = false,
                isLoadingEntitlement = true,
                entitlementErrorMessage = null,
            )
        }
        viewModelScope.launch {
            try {
                val entitlement = subscriptionRepository.teamEntitlement(normalizedTeamId)
                mutableUiState.update {
                    if (it.teamId != normalizedTeamId) return@launch
                    it.copy(
                        entitlement = entitlement,
                        hasLoadedEntitlement = true,
                        isLoadingEntitlement = false,
                        entitlementErrorMessage = null,
                    )
                }
            } catch (error: CancellationException) {
                // Cancellation clears the spinner but leaves hasLoadedEntitlement false, then
                // rethrows so the coroutine still ends as cancelled.
                mutableUiState.update { it.copy(isLoadingEntitlement = false) }
                throw error
            } catch (error: Throwable) {
                mutableUiState.update {
                    if (it.teamId != normalizedTeamId) return@launch
                    it.copy(
                        hasLoadedEntitlement = true,
                        isLoadingEntitlement = false,
                        entitlementErrorMessage = userFacingMessage(error, DefaultEntitlementErrorMessage),
                    )
                }
            }
        }
    }

    fun clearErrors() {
        mutableUiState.update {
            it.copy(entitlementErrorMessage = null, plansErrorMessage = null, purchaseErrorMessage = null)
        }
    }

    fun clearPaymentResult() {
        mutableUiState.update {
            it.copy(latestPrepay = null, purchaseErrorMessage = null, purchaseStatusMessage = null)
        }
    }

    /**
     * Only WeChat is handled. The steps are: purchase intent, prepay for that purchase id, the
     * WeChat SDK, then polling the backend until the order is paid.
     */
    fun purchaseTeamMembership(
        teamId: String,
        plan: TiduanSubscriptionPlanView,
        provider: BillingProvider,
    ) {
        val normalizedTeamId = teamId.trim()
        if (normalizedTeamId.isEmpty()) {
            mutableUiState.update {
                it.copy(latestPrepay = null, purchaseErrorMessage = InvalidTeamMessage, purchaseStatusMessage = null)
            }
            return
        }
        // Returns silently while a purchase is being created; the flag itself is set inside the
        // coroutine launched below.
        if (mutableUiState.value.isCreatingPurchase) return
        if (provider != BillingProvider.wechat) {
            mutableUiState.update {
                it.copy(
                    latestPrepay = null,
                    purchaseErrorMessage = "Android 暂不支持该支付方式。",
                    purchaseStatusMessage = null,
                )
            }
            return
        }

        // The plan id and provider are stored so the UI can mark the plan being bought; both
        // success and failure clear them.
        viewModelScope.launch {
            mutableUiState.update {
                it.copy(
                    teamId = normalizedTeamId,
                    isCreatingPurchase = true,
                    latestPrepay = null,
                    purchasingPlanId = plan.id,
                    purchasingProvider = provider,
                    purchaseErrorMessage = null,
                    purchaseStatusMessage = null,
                )
            }
            try {
                val intent = subscriptionRepository.createPurchaseIntent(
                    period = plan.period,
                    provider = provider,
                    scope = TiduanSubscriptionScope.team,
                    targetTeamId = normalizedTeamId,
                )
                val prepay = subscriptionRepository.createPrepay(provider, intent.purchaseId)
                val paymentResult = weChatPayLauncher.pay(prepay)
                // Any result other than Success, such as Cancelled, is wrapped so the catch below
                // shows that result's own message instead of a generic one.
                if (paymentResult != WeChatPaymentResult.Success) {
                    throw TeamWeChatPaymentException(paymentResult)
                }
                // SDK success alone does not change the entitlement; it comes from the backend
                // sync and falls back to the current one when the sync returns none.
                val syncResult = syncWechatPurchaseWithRetry(prepay.purchaseId)
                mutableUiState.update {
                    if (it.teamId != normalizedTeamId) return@launch
                    it.copy(
                        isCreatingPurchase = false,
                        latestPrepay = prepay,
                        entitlement = syncResult.entitlement ?: it.entitlement,
                        hasLoadedEntitlement = true,
                        purchasingPlanId = null,
                        purchasingProvider = null,
                        purchaseErrorMessage = null,
                        purchaseStatusMessage = "微信支付已完成。",
                    )
                }
            } catch (error: Throwable) {
                // Every failure lands here, including a sync that never reached paid; its text
                // comes from userFacingMessage with the purchase fallback.
                mutableUiState.update {
                    if (it.teamId != normalizedTeamId) return@launch
                    it.copy(
                        isCreatingPurchase = false,
                        latestPrepay = null,
                        purchasingPlanId = null,
                        purchasingProvider = null,
                        purchaseStatusMessage = null,
                        purchaseErrorMessage = userFacingMessage(error, DefaultPurchaseErrorMessage),
                    )
                }
            }
        }
    }

    // Polls the backend until the order is reported as paid, waiting between attempts.
    private suspend fun syncWechatPurchaseWithRetry(purchaseId: String): com.elberia.tiduan.core.tiduan.TiduanSubscriptionWechatSyncView {
        var lastError: Throwable? = null
        // With 10 attempts and 2 000 ms between them, the longest wait is nine delays, 18 seconds,
        // plus the ten calls; no delay follows the last attempt because it always returns or
        // throws.
        repeat(WechatSyncAttemptCount) { index ->
            try {
                val sync = subscriptionRepository.syncWechatPurchase(purchaseId)
                // repeat is inline, so this returns the sync view from the whole function on the
                // first paid status.
                if (sync.order.status == BillingOrderStatus.paid) return sync
                // On the last attempt an unpaid order becomes an error; the catch below stores it
                // and rethrows it, since the index is still the last.
                if (index == WechatSyncAttemptCount - 1) {
                    throw IllegalStateException("微信支付结果仍未确认，请稍后刷新会员状态。")
                }
            } catch (error: CancellationException) {
                throw error
            } catch (error: Throwable) {
                lastError = error
                // Earlier failures are stored and retried, so a network error on attempt three
                // does not end the purchase.
                if (index == WechatSyncAttemptCount - 1) throw error
            }
            delay(WechatSyncRetryDelayMillis)
        }
        // Reached only if the loop runs zero times, because its last pass always returns or
        // throws.
        throw lastError ?: IllegalStateException("微信支付结果同步失败。")
    }

    /**
     * Replaces the whole state; teamId becomes null, so a load or purchase coroutine that finishes
     * later fails its teamId check and discards its result.
     */
    fun reset() {
        mutableUiState.value = TiduanMembershipUiState()
    }

    /**
     * Order of preference: text for a failed WeChat payment, then the API error text, then a
     * non-blank exception message, then fallback. An exception with a blank message and no API
     * text yields the fallback.
     */
    private fun userFacingMessage(error: Throwable, fallback: String): String {
        return when (error) {
            is TeamWeChatPaymentException -> error.result.userFacingMessage()
            else -> error.tiduanApiErrorMessage()
                ?: error.message?.takeIf { it.isNotBlank() }
                ?: fallback
        }
    }

    companion object {
        private const val InvalidTeamMessage = "队伍信息无效，请稍后重试。"
        private const val DefaultPlansErrorMessage = "会员商品加载失败，请稍后重试。"
        private const val DefaultEntitlementErrorMessage = "会员状态加载失败，请稍后重试。"
        private const val DefaultPurchaseErrorMessage = "会员购买失败，请稍后重试。"
        private const val WechatSyncAttemptCount = 10
        private const val WechatSyncRetryDelayMillis = 2_000L
    }
}
