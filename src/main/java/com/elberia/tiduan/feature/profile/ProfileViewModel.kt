/*
 * Holds the Profile tab's state in four MutableStateFlows, which uiState combines with the auth
 * session state. Most actions follow one pattern: return early if a busy flag is set, set it,
 * launch in viewModelScope, then clear it and store a user-facing message on failure.
 * CancellationException is rethrown in every such handler so coroutine cancellation still
 * propagates. A collector on the signed-in user id wipes user-scoped state. Asynchronous results
 * for stats and membership are checked against the current user before they are written, so a
 * response that arrives after an account switch is dropped. A membership purchase runs in a fixed
 * order: purchase intent, prepay, WeChat Pay on the device, then polling the server until it
 * reports the order as paid.
 */
package com.elberia.tiduan.feature.profile

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.elberia.tiduan.core.auth.AuthLinkedAccountView
import com.elberia.tiduan.core.auth.AuthSessionRepository
import com.elberia.tiduan.core.auth.AuthSessionState
import com.elberia.tiduan.core.auth.UpdateUserProfileInput
import com.elberia.tiduan.core.auth.UserGender
import com.elberia.tiduan.core.cache.TiduanCacheManager
import com.elberia.tiduan.core.cache.TiduanCachePreferencesRepository
import com.elberia.tiduan.core.file.BatchResolvedFileView
import com.elberia.tiduan.core.file.TiduanFileRepository
import com.elberia.tiduan.core.network.tiduanApiErrorMessage
import com.elberia.tiduan.core.team.TeamRepository
import com.elberia.tiduan.core.tiduan.BillingOrderStatus
import com.elberia.tiduan.core.tiduan.BillingProvider
import com.elberia.tiduan.core.tiduan.TiduanCheckInRepository
import com.elberia.tiduan.core.tiduan.TiduanExerciseProjectRepository
import com.elberia.tiduan.core.tiduan.TiduanExerciseRecordListSort
import com.elberia.tiduan.core.tiduan.TiduanExerciseRecordTargetInput
import com.elberia.tiduan.core.tiduan.TiduanExerciseRecordView
import com.elberia.tiduan.core.tiduan.TiduanSubscriptionPlanView
import com.elberia.tiduan.core.tiduan.TiduanSubscriptionRepository
import com.elberia.tiduan.core.tiduan.TiduanSubscriptionScope
import com.elberia.tiduan.core.tiduan.TiduanSubscriptionWechatSyncView
import com.elberia.tiduan.core.tiduan.TiduanUpdateExerciseRecordInput
import com.elberia.tiduan.core.tiduan.tiduanPersonalHasActiveVip
import com.elberia.tiduan.core.wechat.WeChatAuthLauncher
import com.elberia.tiduan.core.wechat.WeChatAuthorizationResult
import com.elberia.tiduan.core.wechat.WeChatPayLauncher
import com.elberia.tiduan.core.wechat.WeChatPaymentResult
import com.elberia.tiduan.feature.profile.sendPhoneBindCode as sendPhoneBindCodeAction
import com.elberia.tiduan.feature.profile.setRawVideoRetentionDays as setRawVideoRetentionDaysAction
import dagger.hilt.android.lifecycle.HiltViewModel
import javax.inject.Inject
import kotlin.coroutines.cancellation.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * State of the Profile tab: the signed-in account, its statistics and records, the local video
 * cache and the personal membership. The constructor follows ProfileViewModel_Factory.
 */
@HiltViewModel
class ProfileViewModel @Inject constructor(
    internal val authSessionRepository: AuthSessionRepository,
    private val cacheManager: TiduanCacheManager,
    internal val cachePreferencesRepository: TiduanCachePreferencesRepository,
    internal val checkInRepository: TiduanCheckInRepository,
    private val exerciseProjectRepository: TiduanExerciseProjectRepository,
    private val fileRepository: TiduanFileRepository,
    private val subscriptionRepository: TiduanSubscriptionRepository,
    private val teamRepository: TeamRepository,
    private val weChatAuthLauncher: WeChatAuthLauncher,
    private val weChatPayLauncher: WeChatPayLauncher,
) : ViewModel() {
    /**
     * These are internal so that code elsewhere in the module can read and write them; the other
     * two are touched only by this class.
     */
    internal val operationState = MutableStateFlow(ProfileOperationState())
    internal val statsState = MutableStateFlow(ProfileStatsState())
    private val cacheState = MutableStateFlow(ProfileCacheState())
    private val membershipState = MutableStateFlow(ProfileMembershipState())

    /**
     * Any emission from any of the five sources rebuilds the whole ProfileUiState through
     * buildBaseUiState.
     */
    internal val uiState: StateFlow<ProfileUiState> = combine(
        authSessionRepository.state,
        operationState,
        cacheState,
        membershipState,
        statsState,
    ) { authState, operation, cache, membership, stats ->
        buildBaseUiState(authState, operation, cache, membership, stats)
    }.stateIn(
        viewModelScope,
        SharingStarted.Eagerly,
        buildBaseUiState(
            authSessionRepository.state.value,
            operationState.value,
            cacheState.value,
            membershipState.value,
            statsState.value,
        ),
    )

    init {
        // Stats, records and payment results belong to one user; a new user id drops them.
        viewModelScope.launch {
            ProfileUserIdFlow(authSessionRepository.state)
                .distinctUntilChanged()
                .collect(ProfileUserIdCollector(this@ProfileViewModel))
        }
        viewModelScope.launch {
            // The retention setting is mirrored into cacheState; cleanExpiredRawVideos reads it
            // from there instead of from the repository.
            cachePreferencesRepository.rawVideoRetentionDays.collect { days ->
                cacheState.update { it.copy(retentionDays = days) }
            }
        }
        // The summary is loaded once here; after that it is recomputed only by runCacheOperation.
        refreshCacheSummary()
    }

    /**
     * Null unless the session is Authenticated.
     */
    private val currentUserId: String?
        get() = (authSessionRepository.state.value as? AuthSessionState.Authenticated)?.session?.user?.id

    /**
     * A repeated id is a no-op, which keeps loaded data. A new id, including null, starts stats
     * with that owner and clears membership and operation state.
     */
    internal fun resetUserScopedStateIfNeeded(userId: String?) {
        if (statsState.value.ownerUserId == userId) return
        statsState.value = ProfileStatsState(ownerUserId = userId)
        membershipState.value = ProfileMembershipState()
        operationState.value = ProfileOperationState()
    }

    /**
     * Both must match: the user who is signed in now and the user the stats belong to. A mismatch
     * on either side marks the result as stale.
     */
    internal fun isCurrentStatsOwner(userId: String): Boolean =
        currentUserId == userId && statsState.value.ownerUserId == userId

    /**
     * Priority: a failed WeChat payment's own message, then the API error message, then a
     * non-blank exception message. For example, an exception with a blank message and no API
     * message yields DefaultErrorMessage.
     */
    internal fun userFacingMessage(throwable: Throwable): String = when (throwable) {
        is WeChatPaymentException -> throwable.result.userFacingMessage()
        else -> throwable.tiduanApiErrorMessage()
            ?: throwable.message?.takeIf { it.isNotBlank() }
            ?: DefaultErrorMessage
    }

    fun clearError() {
        operationState.update { it.copy(errorMessage = null) }
    }

    // Profile

    fun loadEducationGrades() {
        // The guard stops duplicate concurrent loads; the flag is cleared on both success and
        // failure.
        if (operationState.value.isLoadingEducationGrades) return
        operationState.update { it.copy(isLoadingEducationGrades = true) }
        viewModelScope.launch {
            runCatching { authSessionRepository.educationGrades() }
                .onSuccess { grades ->
                    operationState.update { it.copy(educationGrades = grades, isLoadingEducationGrades = false) }
                }
                .onFailure { error ->
                    if (error is CancellationException) throw error
                    operationState.update {
                        it.copy(isLoadingEducationGrades = false, errorMessage = userFacingMessage(error))
                    }
                }
        }
    }

    fun saveProfile(name: String, gender: UserGender, educationGrade: String, field: ProfileSavingField) {
        // Profile fields and the avatar share the single savingField slot, so only one save runs
        // at a time. The value tells the UI which field is busy.
        if (operationState.value.savingField != null) return
        operationState.update { it.copy(savingField = field, errorMessage = null) }
        viewModelScope.launch {
            runCatching {
                // Name, gender and grade are always sent together in one input.
                authSessionRepository.updateUserProfile(
                    UpdateUserProfileInput(educationGradeId = educationGrade, gender = gender, name = name),
                )
            }.onSuccess {
                // Success only clears the busy flag; updated profile data has to arrive through
                // authSessionRepository.state, which uiState already combines.
                operationState.update { it.copy(savingField = null) }
            }.onFailure { error ->
                if (error is CancellationException) throw error
                operationState.update { it.copy(savingField = null, errorMessage = userFacingMessage(error)) }
            }
        }
    }

    fun saveAvatar(bytes: ByteArray) {
        if (operationState.value.savingField != null) return
        operationState.update { it.copy(savingField = ProfileSavingField.Avatar, errorMessage = null) }
        viewModelScope.launch {
            runCatching { authSessionRepository.uploadAvatarJPEGData(bytes) }
                .onSuccess { operationState.update { it.copy(savingField = null) } }
                .onFailure { error ->
                    if (error is CancellationException) throw error
                    operationState.update { it.copy(savingField = null, errorMessage = userFacingMessage(error)) }
                }
        }
    }

    /**
     * Sets an error without touching busy flags, for failures that happen before any upload
     * starts.
     */
    fun reportAvatarPreparationError(message: String) {
        operationState.update { it.copy(errorMessage = message) }
    }

    // Account security

    fun bindWeChat() {
        if (operationState.value.isBindingWeChat) return
        operationState.update { it.copy(isBindingWeChat = true, errorMessage = null) }
        viewModelScope.launch {
            runCatching {
                // The server issues the state value first. WeChat returns it with the auth code,
                // and both are sent to bindWeChat.
                val state = authSessionRepository.requestWeChatBindState()
                // Each branch yields an error message, or null when nothing should be shown, as
                // after a successful bind or a user cancel.
                when (val result = weChatAuthLauncher.authorize(state)) {
                    is WeChatAuthorizationResult.Success -> {
                        authSessionRepository.bindWeChat(result.code, result.state)
                        null
                    }
                    WeChatAuthorizationResult.Cancelled -> null
                    WeChatAuthorizationResult.SendRequestFailed -> "无法唤起微信，请稍后重试。"
                    WeChatAuthorizationResult.WeChatNotInstalled -> "未安装微信，无法绑定微信。"
                    WeChatAuthorizationResult.MissingAppId -> "微信登录配置缺少 App ID。"
                    is WeChatAuthorizationResult.ConfigurationError -> result.message
                    is WeChatAuthorizationResult.CallbackError -> result.errorMessage ?: "微信授权未完成，请稍后重试。"
                }
            }.onSuccess { message ->
                operationState.update { it.copy(isBindingWeChat = false, errorMessage = message) }
            }.onFailure { error ->
                if (error is CancellationException) throw error
                operationState.update { it.copy(isBindingWeChat = false, errorMessage = userFacingMessage(error)) }
            }
        }
    }

    fun unlinkSocialAccount(account: AuthLinkedAccountView) {
        // One slot covers all linked accounts, so only one unlink runs at a time; the id marks
        // which account is busy.
        if (operationState.value.workingLinkedAccountId != null) return
        operationState.update { it.copy(workingLinkedAccountId = account.id, errorMessage = null) }
        viewModelScope.launch {
            runCatching { authSessionRepository.unlinkSocialAccount(account.provider, account.id) }
                .onSuccess { operationState.update { it.copy(workingLinkedAccountId = null) } }
                .onFailure { error ->
                    if (error is CancellationException) throw error
                    operationState.update {
                        it.copy(workingLinkedAccountId = null, errorMessage = userFacingMessage(error))
                    }
                }
        }
    }

    /**
     * All phone actions share runPhoneOperation's isPhoneWorking guard.
     */
    fun sendPhoneBindCode(phoneNumber: String) = runPhoneOperation { sendPhoneBindCodeAction(phoneNumber) }

    fun verifyPhoneBind(phoneNumber: String, code: String) = runPhoneOperation {
        verifyPhoneBindAction(phoneNumber, code)
    }

    fun confirmPhoneBindTakeover() {
        // Without a pending conflict there is no resolution token, so nothing happens.
        val conflict = operationState.value.phoneConflict ?: return
        runPhoneOperation {
            authSessionRepository.confirmPhoneBindTakeover(conflict.resolutionToken)
            // After a takeover, the conflict and the "code requested" state are both cleared.
            operationState.update { it.copy(phoneConflict = null, phoneCodeRequested = false) }
        }
    }

    fun dismissPhoneConflict() {
        operationState.update { it.copy(phoneConflict = null) }
    }

    fun sendPhoneUnbindCode() = runPhoneOperation {
        authSessionRepository.sendPhoneUnbindCode()
        // The token grows on every send, so a repeated send still produces a new state value even
        // when phoneCodeRequested is already true; StateFlow skips values equal to the current
        // one.
        operationState.update {
            it.copy(phoneCodeRequested = true, phoneCodeRequestToken = it.phoneCodeRequestToken + 1)
        }
    }

    fun verifyPhoneUnbind(code: String) = runPhoneOperation { verifyPhoneUnbindAction(code) }

    /**
     * Unlike the other actions, the block makes its own success updates. This wrapper only records
     * the error and clears the busy flag.
     */
    private fun runPhoneOperation(block: suspend () -> Unit) {
        if (operationState.value.isPhoneWorking) return
        operationState.update { it.copy(isPhoneWorking = true, errorMessage = null) }
        viewModelScope.launch {
            runCatching { block() }
                .onFailure { error ->
                    if (error is CancellationException) throw error
                    operationState.update { it.copy(errorMessage = userFacingMessage(error)) }
                }
            // Runs after both success and failure. It is not reached on cancellation, because that
            // is rethrown.
            operationState.update { it.copy(isPhoneWorking = false) }
        }
    }

    fun requestAccountDeletion() {
        if (operationState.value.isRequestingAccountDeletion) return
        operationState.update { it.copy(isRequestingAccountDeletion = true, errorMessage = null) }
        viewModelScope.launch {
            runCatching { authSessionRepository.requestAccountDeletion() }
                .onSuccess { operationState.update { it.copy(isRequestingAccountDeletion = false) } }
                .onFailure { error ->
                    if (error is CancellationException) throw error
                    operationState.update {
                        it.copy(isRequestingAccountDeletion = false, errorMessage = userFacingMessage(error))
                    }
                }
        }
    }

    fun signOut() {
        if (operationState.value.isSigningOut) return
        operationState.update { it.copy(isSigningOut = true, errorMessage = null) }
        // The busy flag is set here; the sign-out work itself is in signOutAction.
        viewModelScope.launch { signOutAction() }
    }

    // Storage

    private fun refreshCacheSummary() {
        viewModelScope.launch {
            // cacheManager.summary() runs on Dispatchers.IO, off the main thread.
            val summary = withContext(Dispatchers.IO) { cacheManager.summary() }
            cacheState.update { it.copy(isLoaded = true, summary = summary) }
        }
    }

    fun setRawVideoRetentionDays(days: Int) {
        viewModelScope.launch { setRawVideoRetentionDaysAction(days) }
    }

    fun cleanExpiredRawVideos() {
        // Uses the retention days held in cacheState when this is called.
        viewModelScope.launch { cleanExpiredRawVideos(cacheState.value.retentionDays) }
    }

    internal suspend fun cleanExpiredRawVideos(retentionDays: Int) =
        runCacheOperation { cacheManager.deleteExpiredRawVideos(retentionDays) }

    fun deleteAllRawVideos() {
        viewModelScope.launch { runCacheOperation { cacheManager.deleteAllRawVideos() } }
    }

    /**
     * No busy guard; every call sets isWorking and clears the previous error. The block and the
     * following summary run together on IO, so the summary reflects the deletion. If the block
     * throws, the old summary stays and only the error is stored.
     */
    private suspend fun runCacheOperation(block: () -> Unit) {
        cacheState.update { it.copy(isWorking = true, errorMessage = null) }
        runCatching {
            withContext(Dispatchers.IO) {
                block()
                cacheManager.summary()
            }
        }.onSuccess { summary ->
            cacheState.update { it.copy(isLoaded = true, isWorking = false, summary = summary) }
        }.onFailure { error ->
            if (error is CancellationException) throw error
            cacheState.update { it.copy(isWorking = false, errorMessage = userFacingMessage(error)) }
        }
    }

    // Personal membership

    fun loadPersonalMembership(refresh: Boolean) {
        val current = membershipState.value
        // Returns early if data is already loaded and no refresh was asked for, if a load is
        // running, or if no user is signed in.
        if (!refresh && current.hasLoadedPersonalMembership) return
        if (current.isLoadingEntitlement || current.isLoadingPlans) return
        val userId = currentUserId ?: return
        membershipState.update {
            it.copy(
                isLoadingEntitlement = true,
                isLoadingPlans = true,
                entitlementErrorMessage = null,
                plansErrorMessage = null,
            )
        }
        viewModelScope.launch {
            // Each result starts as the previous value. A failed request keeps the old plans or
            // entitlement and sets only its own error, and one failure does not skip the other
            // request.
            var plans = current.plans
            var plansError: String? = null
            try {
                plans = subscriptionRepository.plans()
            } catch (error: CancellationException) {
                throw error
            } catch (error: Throwable) {
                plansError = userFacingMessage(error)
            }
            var entitlement = current.entitlement
            var entitlementError: String? = null
            try {
                entitlement = subscriptionRepository.currentPersonalEntitlement()
            } catch (error: CancellationException) {
                throw error
            } catch (error: Throwable) {
                entitlementError = userFacingMessage(error)
            }
            // The user changed during the load, so these results are dropped without writing to
            // membershipState.
            if (currentUserId != userId) return@launch
            membershipState.update {
                it.copy(
                    entitlement = entitlement,
                    entitlementErrorMessage = entitlementError,
                    hasLoadedEntitlement = true,
                    hasLoadedPlans = true,
                    isLoadingEntitlement = false,
                    isLoadingPlans = false,
                    plans = plans,
                    plansErrorMessage = plansError,
                )
            }
            // statsState keeps its own VIP flag, derived from the same entitlement as
            // membershipState.
            statsState.update { it.copy(hasPersonalVip = tiduanPersonalHasActiveVip(entitlement)) }
        }
    }

    fun clearPersonalMembershipPaymentResult() {
        membershipState.update {
            it.copy(latestPrepay = null, purchaseErrorMessage = null, purchaseStatusMessage = null)
        }
    }

    fun purchasePersonalMembership(plan: TiduanSubscriptionPlanView, provider: BillingProvider) {
        // Only one purchase can be in progress.
        if (membershipState.value.isCreatingPurchase) return
        // Only WeChat Pay is served on Android; other providers are refused before an order exists.
        if (provider != BillingProvider.wechat) {
            membershipState.update {
                it.copy(
                    latestPrepay = null,
                    purchaseErrorMessage = "Android 暂不支持该支付方式。",
                    purchaseStatusMessage = null,
                )
            }
            return
        }
        // Clears the previous prepay and messages, and records which plan and provider are being
        // bought.
        membershipState.update {
            it.copy(
                isCreatingPurchase = true,
                latestPrepay = null,
                purchasingPlanId = plan.id,
                purchasingProvider = provider,
                purchaseErrorMessage = null,
                purchaseStatusMessage = null,
            )
        }
        viewModelScope.launch {
            try {
                // A personal purchase: user scope and no target team.
                val intent = subscriptionRepository.createPurchaseIntent(
                    period = plan.period,
                    provider = provider,
                    scope = TiduanSubscriptionScope.user,
                    targetTeamId = null,
                )
                val prepay = subscriptionRepository.createPrepay(provider, intent.purchaseId)
                val paymentResult = weChatPayLauncher.pay(prepay)
                // Any result other than Success, including a user cancel, becomes
                // WeChatPaymentException. userFacingMessage turns it into that result's own
                // message.
                if (paymentResult != WeChatPaymentResult.Success) {
                    throw WeChatPaymentException(paymentResult)
                }
                // The device result alone grants nothing; the server must report the order paid.
                val sync = syncWechatPurchaseWithRetry(prepay.purchaseId)
                // The sync response may have no entitlement; in that case the current one is kept.
                val entitlement = sync.entitlement ?: membershipState.value.entitlement
                membershipState.update {
                    it.copy(
                        entitlement = entitlement,
                        hasLoadedEntitlement = true,
                        isCreatingPurchase = false,
                        latestPrepay = prepay,
                        purchasingPlanId = null,
                        purchasingProvider = null,
                        purchaseStatusMessage = paymentResult.userFacingMessage(),
                    )
                }
                statsState.update { it.copy(hasPersonalVip = tiduanPersonalHasActiveVip(entitlement)) }
            } catch (error: CancellationException) {
                // Cancellation clears only the progress fields before rethrowing; no error message
                // is set.
                membershipState.update { it.copy(isCreatingPurchase = false, purchasingPlanId = null, purchasingProvider = null) }
                throw error
            } catch (error: Throwable) {
                membershipState.update {
                    it.copy(
                        isCreatingPurchase = false,
                        latestPrepay = null,
                        purchasingPlanId = null,
                        purchasingProvider = null,
                        purchaseErrorMessage = userFacingMessage(error),
                    )
                }
            }
        }
    }

    private suspend fun syncWechatPurchaseWithRetry(purchaseId: String): TiduanSubscriptionWechatSyncView {
        // With 10 attempts this makes 9 tries that swallow errors, with 2,000 ms after each unpaid
        // or failed try. The loop returns early once the order is paid. In the worst case that is
        // 18 s of waiting before the last try.
        repeat(WechatSyncAttemptCount - 1) {
            runCatching { subscriptionRepository.syncWechatPurchase(purchaseId) }
                .onSuccess { sync -> if (sync.order.status == BillingOrderStatus.paid) return sync }
                .onFailure { error -> if (error is CancellationException) throw error }
            delay(WechatSyncRetryDelayMillis)
        }
        // Errors from the last attempt are not caught here; they reach the purchase's catch block.
        val sync = subscriptionRepository.syncWechatPurchase(purchaseId)
        if (sync.order.status != BillingOrderStatus.paid) {
            throw IllegalStateException("微信支付结果仍未确认，请稍后刷新会员状态。")
        }
        return sync
    }

    // Statistics and records

    fun loadStats(refresh: Boolean) {
        // Requires a signed-in user and no load in progress. Without refresh, an existing load for
        // the same user is reused.
        val userId = currentUserId ?: return
        val current = statsState.value
        if (current.isLoading) return
        if (!refresh && current.isLoaded && current.ownerUserId == userId) return
        // The owner is stamped before loading, which ties later results to this user.
        statsState.update { it.copy(ownerUserId = userId, isLoading = true, errorMessage = null) }
        // Membership is loaded alongside stats, with the same refresh flag.
        loadPersonalMembership(refresh)
        viewModelScope.launch {
            runCatching {
                val projects = exerciseProjectRepository.userExerciseProjects().visibleProjects.map { it.project }
                // Page 1 is requested twice: up to 30 records for the visible list and up to 100
                // for statistics.
                val firstPage = checkInRepository.personalExerciseRecords(page = 1, pageSize = StatsPageSize)
                val statistics = checkInRepository.personalExerciseRecords(page = 1, pageSize = StatisticsPageSize)
                Triple(projects, firstPage, statistics)
            }.onSuccess { (projects, firstPage, statistics) ->
                if (!isCurrentStatsOwner(userId)) return@launch
                statsState.update { state ->
                    state.copy(
                        isLoaded = true,
                        isLoading = false,
                        errorMessage = null,
                        page = firstPage.page,
                        projects = projects,
                        records = firstPage.records,
                        statisticsRecords = statistics.records,
                        totalRecords = firstPage.total,
                        totalPages = firstPage.totalPages,
                    )
                }
                // Covers for the first page are resolved after the list is stored. resolveFiles
                // handles its own failures.
                resolveRecordCovers(firstPage.records, userId)
            }.onFailure { error ->
                if (error is CancellationException) throw error
                if (!isCurrentStatsOwner(userId)) return@launch
                statsState.update { it.copy(isLoading = false, errorMessage = userFacingMessage(error)) }
            }
        }
    }

    fun loadMoreStatsRecords() {
        val current = statsState.value
        // Paging needs an owner and no load of any kind in progress.
        val userId = current.ownerUserId ?: return
        if (!current.canLoadMore || current.isLoadingMore || current.isLoading) return
        viewModelScope.launch { loadMoreStatsRecords(current, userId) }
    }

    internal suspend fun resolveRecordCovers(records: List<TiduanExerciseRecordView>, userId: String) {
        resolveFiles(profileRecordCoverFileIds(records), userId)
    }

    private suspend fun resolveFiles(fileIds: List<String>, userId: String) {
        // Only ids not already resolved are requested; if none are missing, no request is made.
        // Resolved files accumulate and nothing here removes them.
        val missingIds = fileIds.filterNot { statsState.value.resolvedFilesById.containsKey(it) }
        if (missingIds.isEmpty()) return
        runCatching { authSessionRepository.resolveFiles(missingIds) }
            .onSuccess { response ->
                if (!isCurrentStatsOwner(userId)) return
                statsState.update {
                    // New entries are merged in; an id returned again overwrites its old entry.
                    it.copy(resolvedFilesById = it.resolvedFilesById + response.files.associateBy(BatchResolvedFileView::fileId))
                }
            }
            .onFailure { error ->
                if (error is CancellationException) throw error
                if (!isCurrentStatsOwner(userId)) return
                // Failures show only as the media error, not the general one.
                statsState.update { it.copy(recordMediaErrorMessage = userFacingMessage(error)) }
            }
    }

    fun selectStatsSegment(segment: ProfileStatsSegment) {
        statsState.update { it.copy(selectedSegment = segment) }
    }

    fun selectStatsPeriod(period: ProfileStatsPeriod) {
        statsState.update { it.copy(selectedPeriod = period) }
    }

    fun selectStatsVariant(variantId: String) {
        statsState.update { it.copy(selectedVariantId = variantId) }
    }

    fun openStatsProject(projectId: String) {
        // The variant is reset, so an id from the previous project is not carried over.
        statsState.update { it.copy(selectedProjectId = projectId, selectedVariantId = null) }
    }

    fun closeStatsProject() {
        statsState.update { it.copy(selectedProjectId = null, selectedVariantId = null) }
    }

    fun openStatsRecord(recordId: String) {
        statsState.update { it.copy(selectedRecordId = recordId) }
        // Resolution starts with image index 0 as the priority.
        resolveSelectedRecordFiles(0)
    }

    /** Opens a record that may not be in the loaded pages yet (the Home tab hands it over). */
    fun openStatsRecord(record: TiduanExerciseRecordView) {
        statsState.update { state ->
            state.copy(
                selectedRecordId = record.id,
                statisticsRecords = if (state.statisticsRecords.none { it.id == record.id } && state.records.none { it.id == record.id }) {
                    state.statisticsRecords + record
                } else {
                    profileStatsRecordsAfterUpdating(state.statisticsRecords, record)
                },
                records = profileStatsRecordsAfterUpdating(state.records, record),
            )
        }
        resolveSelectedRecordFiles(0)
    }

    fun closeStatsRecord() {
        statsState.update { it.copy(selectedRecordId = null, recordMutationErrorMessage = null, recordMediaErrorMessage = null) }
    }

    fun resolveSelectedRecordFiles(selectedImageIndex: Int) {
        // selectedRecord is derived from selectedRecordId; nothing happens if the id matches no
        // loaded record or there is no owner.
        val record = statsState.value.selectedRecord ?: return
        val userId = statsState.value.ownerUserId ?: return
        statsState.update { it.copy(isResolvingSelectedRecordFiles = true, recordMediaErrorMessage = null) }
        viewModelScope.launch {
            // Two separate batches: the priority ids for the selected image first, then the rest.
            // The flag is cleared only after both.
            resolveFiles(profileRecordDetailPriorityFileIds(record, selectedImageIndex), userId)
            resolveFiles(profileRecordDetailRemainingFileIds(record, selectedImageIndex), userId)
            statsState.update { it.copy(isResolvingSelectedRecordFiles = false) }
        }
    }

    fun loadSelectedRecordBestRecord() {
        val record = statsState.value.selectedRecord ?: return
        // A second request for the same record is ignored while one is running.
        if (statsState.value.loadingBestRecordId == record.id) return
        statsState.update { it.copy(loadingBestRecordId = record.id, bestRecordErrorMessage = null) }
        viewModelScope.launch {
            runCatching {
                // One record, sorted best, for the same project and variant. This gives the best
                // result for comparison.
                checkInRepository.personalExerciseRecords(
                    page = 1,
                    pageSize = 1,
                    projectId = record.project.id,
                    projectVariantId = record.projectVariant.id,
                    sort = TiduanExerciseRecordListSort.best,
                ).records.firstOrNull()
            }.onSuccess { best ->
                statsState.update {
                    it.copy(
                        loadingBestRecordId = null,
                        bestRecordsByRecordId = if (best == null) it.bestRecordsByRecordId else it.bestRecordsByRecordId + (record.id to best),
                    )
                }
            }.onFailure { error ->
                if (error is CancellationException) throw error
                statsState.update { it.copy(loadingBestRecordId = null, bestRecordErrorMessage = userFacingMessage(error)) }
            }
        }
    }

    fun loadSelectedRecordTargetTeams() {
        val record = statsState.value.selectedRecord ?: return
        val teamIds = profileRecordTargetTeamIds(record.targets)
        // Records with no team targets make no request.
        if (teamIds.isEmpty() || statsState.value.isLoadingSelectedRecordTargetTeams) return
        statsState.update { it.copy(isLoadingSelectedRecordTargetTeams = true) }
        viewModelScope.launch {
            runCatching { teamRepository.listTeams() }
                .onSuccess { teams ->
                    statsState.update {
                        it.copy(
                            isLoadingSelectedRecordTargetTeams = false,
                            selectedRecordTargetTeamsById = teams.filter { team -> team.id in teamIds }.associateBy { team -> team.id },
                        )
                    }
                }
                .onFailure { error ->
                    if (error is CancellationException) throw error
                    // A failure is silent: only the loading flag is cleared.
                    statsState.update { it.copy(isLoadingSelectedRecordTargetTeams = false) }
                }
        }
    }

    fun loadSelectedRecordEditCheckinCandidates(force: Boolean) {
        val state = statsState.value
        val record = state.selectedRecord ?: return
        if (state.isLoadingRecordEditCheckinCandidates) return
        // Candidates are cached per record id; force reloads them anyway.
        if (!force && state.recordEditCheckinCandidatesRecordId == record.id) return
        statsState.update { it.copy(isLoadingRecordEditCheckinCandidates = true, recordEditCheckinCandidateErrorMessage = null) }
        viewModelScope.launch {
            runCatching {
                val teams = teamRepository.listTeams()
                // currentTasks is called once per team, in sequence; any failure fails the whole
                // load.
                val tasksByTeamId = teams.associate { team -> team.id to checkInRepository.currentTasks(team.id).tasks }
                profileRecordEditCheckinCandidateTargets(record, teams, tasksByTeamId)
            }.onSuccess { result ->
                statsState.update {
                    it.copy(
                        isLoadingRecordEditCheckinCandidates = false,
                        recordEditCheckinCandidateDefaultSelectedIds = result.defaultSelectedTargetIds,
                        recordEditCheckinCandidateTeamsById = result.targetTeamsById,
                        recordEditCheckinCandidateTargets = result.targets,
                        recordEditCheckinCandidatesRecordId = record.id,
                    )
                }
            }.onFailure { error ->
                if (error is CancellationException) throw error
                statsState.update {
                    it.copy(
                        isLoadingRecordEditCheckinCandidates = false,
                        recordEditCheckinCandidateErrorMessage = userFacingMessage(error),
                    )
                }
            }
        }
    }

    fun deleteSelectedStatsRecord(onDeleted: () -> Unit) {
        // Deletes the record that is selected when this is called.
        val recordId = statsState.value.selectedRecordId ?: return
        if (statsState.value.isDeletingSelectedRecord) return
        statsState.update { it.copy(isDeletingSelectedRecord = true, recordMutationErrorMessage = null) }
        viewModelScope.launch {
            runCatching { checkInRepository.deleteExerciseRecord(recordId) }
                .onSuccess { response ->
                    statsState.update {
                        it.copy(
                            isDeletingSelectedRecord = false,
                            records = profileStatsRecordsAfterDeleting(it.records, response.recordId),
                            statisticsRecords = profileStatsRecordsAfterDeleting(it.statisticsRecords, response.recordId),
                            selectedRecordId = it.selectedRecordId?.takeUnless { id -> id == response.recordId },
                            totalRecords = (it.totalRecords - 1).coerceAtLeast(0),
                        )
                    }
                    // The callback runs after the state already lacks the record.
                    onDeleted()
                }
                .onFailure { error ->
                    if (error is CancellationException) throw error
                    statsState.update {
                        it.copy(isDeletingSelectedRecord = false, recordMutationErrorMessage = userFacingMessage(error))
                    }
                }
        }
    }

    fun updateSelectedStatsRecord(
        scoreText: String,
        note: String,
        selectedTargetIds: Set<String>,
        matchScoreInput: ProfileRecordEditMatchScoreInput,
        videoInput: ProfileRecordEditVideoUpdateInput?,
        onUpdated: () -> Unit,
    ) {
        val state = statsState.value
        val record = state.selectedRecord ?: return
        if (state.isUpdatingSelectedRecord) return
        val matchScore = profileRecordEditParseMatchScoreInput(matchScoreInput)
        // Null means the match score input is invalid. The error is shown and no request is sent.
        if (matchScore == null) {
            statsState.update { it.copy(recordMutationErrorMessage = "请输入 0 到 200 之间的比分。") }
            return
        }
        // Loaded check-in candidates are used when present; otherwise the record's current targets
        // are.
        val candidates = state.selectedRecordEditCheckinCandidateTargets ?: record.targets
        val targets = profileRecordTargetsSelectedForEdit(record, selectedTargetIds, candidates)
            .map { TiduanExerciseRecordTargetInput(checkinTaskId = it.checkinTaskId, teamId = it.team.id) }
        statsState.update { it.copy(isUpdatingSelectedRecord = true, recordMutationErrorMessage = null) }
        viewModelScope.launch {
            runCatching {
                // The video and then the cover are uploaded only when a new video is given. Either
                // upload failing aborts the update.
                val video = videoInput?.let {
                    fileRepository.uploadExerciseVideoFile(it.videoFile, it.fileName, it.mimeType)
                }
                val cover = videoInput?.let {
                    fileRepository.uploadCoverJpegData(it.coverJpegData, "cover.jpg")
                }
                checkInRepository.updateExerciseRecord(
                    TiduanUpdateExerciseRecordInput(
                        coverFileId = cover?.id ?: record.coverFileId,
                        matchScoreAgainst = matchScore.scoreAgainst,
                        matchScoreFor = matchScore.scoreFor,
                        note = note.trim().ifEmpty { null },
                        rawVideoMetadata = videoInput?.rawVideoMetadata ?: record.rawVideoMetadata,
                        recordId = record.id,
                        resultValue = scoreText.trim().toDoubleOrNull(),
                        targets = targets,
                        videoFileId = video?.id ?: record.videoFileId,
                    ),
                )
            }.onSuccess { updated ->
                statsState.update {
                    // The returned record replaces the old one in both lists; the selection stays
                    // on it.
                    it.copy(
                        isUpdatingSelectedRecord = false,
                        records = profileStatsRecordsAfterUpdating(it.records, updated),
                        statisticsRecords = profileStatsRecordsAfterUpdating(it.statisticsRecords, updated),
                    )
                }
                onUpdated()
            }.onFailure { error ->
                if (error is CancellationException) throw error
                statsState.update {
                    it.copy(isUpdatingSelectedRecord = false, recordMutationErrorMessage = userFacingMessage(error))
                }
            }
        }
    }

    private companion object {
        /**
         * The page sizes are 30 for the visible list and 100 for statistics. WeChat sync allows 10
         * attempts, with 2,000 ms between them.
         */
        const val DefaultErrorMessage = "请稍后重试。"
        const val StatsPageSize = 30
        const val StatisticsPageSize = 100
        const val WechatSyncAttemptCount = 10
        const val WechatSyncRetryDelayMillis = 2_000L
    }
}
