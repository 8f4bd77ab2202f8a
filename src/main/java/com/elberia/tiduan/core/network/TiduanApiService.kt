/*
 * Declares the Retrofit contract for the app's backend. Each member is a suspend function whose
 * annotation fixes the HTTP verb and path, and whose parameters become the request body, query
 * string, path segments or one header. Reads use GET with optional filters. Nearly all writes,
 * including updates and deletes, are POSTs to separate action paths, each with a typed input
 * object. Retrofit builds the implementation at runtime and serializes inputs and decodes
 * responses through the converter the builder installs. It throws HttpException for non-2xx
 * statuses, so callers handle failures by catching exceptions. The interface itself holds no
 * state.
 */
package com.elberia.tiduan.core.network

import com.elberia.tiduan.core.auth.AccountDeletionRequestInput
import com.elberia.tiduan.core.auth.AccountDeletionView
import com.elberia.tiduan.core.auth.AppleAuthorizationCodeSignInInput
import com.elberia.tiduan.core.auth.AuthSessionView
import com.elberia.tiduan.core.auth.AvatarUploadResponse
import com.elberia.tiduan.core.auth.ConfirmPhoneBindTakeoverInput
import com.elberia.tiduan.core.auth.EducationGradeView
import com.elberia.tiduan.core.auth.PhoneBindTakeoverResponse
import com.elberia.tiduan.core.auth.PhoneBindVerificationResponse
import com.elberia.tiduan.core.auth.PhoneSignInResponse
import com.elberia.tiduan.core.auth.PhoneUnbindResponse
import com.elberia.tiduan.core.auth.PhoneVerificationDeviceRegistrationResponse
import com.elberia.tiduan.core.auth.PhoneVerificationSendResponse
import com.elberia.tiduan.core.auth.RequestPhoneBindCodeInput
import com.elberia.tiduan.core.auth.RequestPhoneSignInCodeInput
import com.elberia.tiduan.core.auth.RequestWeChatAuthStateInput
import com.elberia.tiduan.core.auth.SocialAccountUnlinkInput
import com.elberia.tiduan.core.auth.SocialAccountUnlinkResponse
import com.elberia.tiduan.core.auth.SocialIDTokenSignInInput
import com.elberia.tiduan.core.auth.SocialSignInResponse
import com.elberia.tiduan.core.auth.UpdateUserProfileInput
import com.elberia.tiduan.core.auth.VerifyPhoneBindInput
import com.elberia.tiduan.core.auth.VerifyPhoneSignInInput
import com.elberia.tiduan.core.auth.VerifyPhoneUnbindInput
import com.elberia.tiduan.core.auth.VerifyWeChatBindInput
import com.elberia.tiduan.core.auth.VerifyWeChatSignInInput
import com.elberia.tiduan.core.auth.WeChatAuthResponse
import com.elberia.tiduan.core.auth.WeChatAuthStateResponse
import com.elberia.tiduan.core.config.MobileConfigResponse
import com.elberia.tiduan.core.file.BatchResolveFilesInput
import com.elberia.tiduan.core.file.BatchResolveFilesResponse
import com.elberia.tiduan.core.file.CompleteFileUploadInput
import com.elberia.tiduan.core.file.CreateFileUploadIntentInput
import com.elberia.tiduan.core.file.CreateFileUploadIntentResponse
import com.elberia.tiduan.core.file.FileMutationResponse
import com.elberia.tiduan.core.team.CreateTeamInput
import com.elberia.tiduan.core.team.DeleteTeamInput
import com.elberia.tiduan.core.team.DeleteTeamResponse
import com.elberia.tiduan.core.team.JoinTeamByInviteCodeInput
import com.elberia.tiduan.core.team.LeaveTeamResponse
import com.elberia.tiduan.core.team.PreviewTeamByInviteCodeInput
import com.elberia.tiduan.core.team.RemoveTeamMemberInput
import com.elberia.tiduan.core.team.SetTeamMemberAdminInput
import com.elberia.tiduan.core.team.TeamPreviewByInviteCodeResponse
import com.elberia.tiduan.core.team.TeamView
import com.elberia.tiduan.core.team.TransferTeamInput
import com.elberia.tiduan.core.team.UpdateCurrentTeamMemberInput
import com.elberia.tiduan.core.team.UpdateTeamInput
import com.elberia.tiduan.core.team.UpdateTeamMemberInput
import com.elberia.tiduan.core.tiduan.TiduanCheckInDailySummaryView
import com.elberia.tiduan.core.tiduan.TiduanCheckInPlanDeleteInput
import com.elberia.tiduan.core.tiduan.TiduanCheckInPlanDeleteResponse
import com.elberia.tiduan.core.tiduan.TiduanCheckInPlanListResponse
import com.elberia.tiduan.core.tiduan.TiduanCheckInPlanPeriod
import com.elberia.tiduan.core.tiduan.TiduanCheckInPlanStatus
import com.elberia.tiduan.core.tiduan.TiduanCheckInPlanView
import com.elberia.tiduan.core.tiduan.TiduanCheckInTaskDeleteInput
import com.elberia.tiduan.core.tiduan.TiduanCheckInTaskListResponse
import com.elberia.tiduan.core.tiduan.TiduanCheckInTaskScoreStatisticsView
import com.elberia.tiduan.core.tiduan.TiduanCheckInTaskSource
import com.elberia.tiduan.core.tiduan.TiduanCheckInTaskStatus
import com.elberia.tiduan.core.tiduan.TiduanCheckInTaskView
import com.elberia.tiduan.core.tiduan.TiduanCreateCheckInPlanInput
import com.elberia.tiduan.core.tiduan.TiduanCreateCheckInTaskInput
import com.elberia.tiduan.core.tiduan.TiduanCreateExerciseRecordInput
import com.elberia.tiduan.core.tiduan.TiduanCreateReportInput
import com.elberia.tiduan.core.tiduan.TiduanCreateReportResponse
import com.elberia.tiduan.core.tiduan.TiduanCurrentCheckInTaskListResponse
import com.elberia.tiduan.core.tiduan.TiduanDeleteExerciseRecordInput
import com.elberia.tiduan.core.tiduan.TiduanDeleteExerciseRecordResponse
import com.elberia.tiduan.core.tiduan.TiduanEntitlementView
import com.elberia.tiduan.core.tiduan.TiduanExerciseIconPresetManifestView
import com.elberia.tiduan.core.tiduan.TiduanExerciseRecordListResponse
import com.elberia.tiduan.core.tiduan.TiduanExerciseRecordListSort
import com.elberia.tiduan.core.tiduan.TiduanExerciseRecordView
import com.elberia.tiduan.core.tiduan.TiduanRemoveExerciseRecordTargetInput
import com.elberia.tiduan.core.tiduan.TiduanRemoveExerciseRecordTargetResponse
import com.elberia.tiduan.core.tiduan.TiduanSubscriptionPlanView
import com.elberia.tiduan.core.tiduan.TiduanSubscriptionPlatform
import com.elberia.tiduan.core.tiduan.TiduanSubscriptionPrepayInput
import com.elberia.tiduan.core.tiduan.TiduanSubscriptionPrepayView
import com.elberia.tiduan.core.tiduan.TiduanSubscriptionPurchaseIntentInput
import com.elberia.tiduan.core.tiduan.TiduanSubscriptionPurchaseIntentView
import com.elberia.tiduan.core.tiduan.TiduanSubscriptionWechatSyncInput
import com.elberia.tiduan.core.tiduan.TiduanSubscriptionWechatSyncView
import com.elberia.tiduan.core.tiduan.TiduanTeamExerciseRecordScope
import com.elberia.tiduan.core.tiduan.TiduanUpdateCheckInPlanInput
import com.elberia.tiduan.core.tiduan.TiduanUpdateCheckInTaskInput
import com.elberia.tiduan.core.tiduan.TiduanUpdateExerciseRecordInput
import com.elberia.tiduan.core.tiduan.TiduanUserExerciseProjectCreateInput
import com.elberia.tiduan.core.tiduan.TiduanUserExerciseProjectListView
import com.elberia.tiduan.core.tiduan.TiduanUserExerciseProjectMutationInput
import com.elberia.tiduan.core.tiduan.TiduanUserExerciseProjectReorderInput
import com.elberia.tiduan.core.tiduan.TiduanUserExerciseProjectUpdateInput
import com.elberia.tiduan.core.tiduan.TiduanWithdrawReportInput
import com.elberia.tiduan.core.tiduan.TiduanWithdrawReportResponse
import com.elberia.tiduan.core.tiduan.UnitView

import okhttp3.RequestBody

import retrofit2.http.Body
import retrofit2.http.GET
import retrofit2.http.Header
import retrofit2.http.POST
import retrofit2.http.Path
import retrofit2.http.Query

/**
 * Every path starts with a slash, so Retrofit resolves it against the host of the base URL and
 * drops any path the base URL carries. A path prefix in the base URL would therefore be ignored.
 */
interface TiduanApiService {
    /**
     * A response body that does not match the declared type fails inside the converter and
     * surfaces as an exception from the suspend call. A mismatched body is not turned into an
     * empty list or a default value.
     */
    @GET("/api/units")
    suspend fun units(): List<UnitView>

    @GET("/api/mobile/config")
    suspend fun mobileConfig(): MobileConfigResponse

    @GET("/api/education-grades")
    suspend fun educationGrades(): List<EducationGradeView>

    @GET("/api/auth/session-view")
    suspend fun currentSession(): AuthSessionView

    /**
     * signInWithSocialIDToken and signInWithAppleAuthorizationCode both decode into
     * SocialSignInResponse, so one handler can process the result of either sign-in path.
     */
    @POST("/api/auth/sign-in/social")
    suspend fun signInWithSocialIDToken(@Body input: SocialIDTokenSignInInput): SocialSignInResponse

    /**
     * The device id is sent as the x-tiduan-device-id header, apart from the body. The parameter
     * is a non-null String, so every call carries the header. sendPhoneBindCode and
     * sendPhoneUnbindCode take the device id the same way.
     */
    @POST("/api/auth/phone/mobile/send-code")
    suspend fun sendPhoneSignInCode(
        @Header("x-tiduan-device-id") deviceId: String,
        @Body input: RequestPhoneSignInCodeInput,
    ): PhoneVerificationSendResponse

    @POST("/api/auth/phone/mobile/sign-in")
    suspend fun signInWithPhone(@Body input: VerifyPhoneSignInInput): PhoneSignInResponse

    @POST("/api/phone-verification/devices")
    suspend fun registerPhoneVerificationDevice(): PhoneVerificationDeviceRegistrationResponse

    /**
     * The start call has its own input and response types. The later sign-in and bind calls use
     * different inputs but decode into the same WeChatAuthResponse.
     */
    @POST("/api/auth/wechat/mobile/start")
    suspend fun requestWeChatAuthState(@Body input: RequestWeChatAuthStateInput): WeChatAuthStateResponse

    @POST("/api/auth/wechat/mobile/sign-in")
    suspend fun signInWithWeChat(@Body input: VerifyWeChatSignInInput): WeChatAuthResponse

    @POST("/api/auth/apple/mobile/sign-in")
    suspend fun signInWithAppleAuthorizationCode(@Body input: AppleAuthorizationCodeSignInInput): SocialSignInResponse

    /**
     * The return type is Unit, so Retrofit discards whatever body the server sends. The empty-map
     * default still gives the POST a body, which a JSON converter writes as an empty object. A
     * caller may pass a map to add string fields.
     */
    @POST("/api/auth/sign-out")
    suspend fun signOut(@Body body: Map<String, String> = emptyMap())

    /**
     * Returns the same AuthSessionView type as currentSession, so callers can refresh cached
     * session data from this response without a second read.
     */
    @POST("/api/auth/update-user")
    suspend fun updateUserProfile(@Body input: UpdateUserProfileInput): AuthSessionView

    @POST("/api/users/me/wechat/bind")
    suspend fun bindWeChat(@Body input: VerifyWeChatBindInput): WeChatAuthResponse

    /**
     * Takes a typed input alongside the device header, unlike the unbind code request. That
     * request sends no caller data in its body by default.
     */
    @POST("/api/users/me/phone/send-code")
    suspend fun sendPhoneBindCode(
        @Header("x-tiduan-device-id") deviceId: String,
        @Body input: RequestPhoneBindCodeInput,
    ): PhoneVerificationSendResponse

    /**
     * Takeover confirmation and bind verification have separate input and response types. Neither
     * reuses the send-code response.
     */
    @POST("/api/users/me/phone/confirm-takeover")
    suspend fun confirmPhoneBindTakeover(@Body input: ConfirmPhoneBindTakeoverInput): PhoneBindTakeoverResponse

    @POST("/api/users/me/phone/verify-bind")
    suspend fun verifyPhoneBind(@Body input: VerifyPhoneBindInput): PhoneBindVerificationResponse

    /**
     * The only caller data here is the device header. The body defaults to an empty map and needs
     * no phone number, unlike the bind code request.
     */
    @POST("/api/users/me/phone/send-unbind-code")
    suspend fun sendPhoneUnbindCode(
        @Header("x-tiduan-device-id") deviceId: String,
        @Body body: Map<String, String> = emptyMap(),
    ): PhoneVerificationSendResponse

    @POST("/api/users/me/phone/verify-unbind")
    suspend fun verifyPhoneUnbind(@Body input: VerifyPhoneUnbindInput): PhoneUnbindResponse

    @POST("/api/users/me/linked-accounts/unlink")
    suspend fun unlinkSocialAccount(@Body input: SocialAccountUnlinkInput): SocialAccountUnlinkResponse

    /**
     * Retrofit's built-in handling passes a RequestBody through without the converter. The caller
     * therefore chooses the content type and encoding, for example a multipart or image body built
     * with OkHttp.
     */
    @POST("/api/users/me/avatar")
    suspend fun uploadAvatar(@Body body: RequestBody): AvatarUploadResponse

    /**
     * The default body is built from a fixed string value, so a bare call always sends the same
     * content. Passing another AccountDeletionRequestInput replaces that body entirely.
     */
    @POST("/api/users/me/account-deletion")
    suspend fun requestAccountDeletion(
        @Body input: AccountDeletionRequestInput = AccountDeletionRequestInput("DELETE_ACCOUNT"),
    ): AccountDeletionView

    /**
     * Restoring decodes into AuthSessionView, the same type as currentSession, so the result can
     * feed the same session handling.
     */
    @POST("/api/users/me/account-deletion/restore")
    suspend fun restoreAccountDeletion(@Body body: Map<String, String> = emptyMap()): AuthSessionView

    @GET("/api/teams")
    suspend fun teams(): List<TeamView>

    /**
     * Most team mutations, including this one, decode into a TeamView. Leave and delete have their
     * own response types, and preview decodes into a preview type.
     */
    @POST("/api/teams/members/update")
    suspend fun updateTeamMember(@Body input: UpdateTeamMemberInput): TeamView

    @POST("/api/teams")
    suspend fun createTeam(@Body input: CreateTeamInput): TeamView

    /**
     * Preview and join take separate input types. To join, an invite code checked with preview has
     * to be wrapped again in a JoinTeamByInviteCodeInput.
     */
    @POST("/api/teams/preview-by-code")
    suspend fun previewTeamByInviteCode(@Body input: PreviewTeamByInviteCodeInput): TeamPreviewByInviteCodeResponse

    @POST("/api/teams/join")
    suspend fun joinTeam(@Body input: JoinTeamByInviteCodeInput): TeamView

    @POST("/api/teams/update")
    suspend fun updateTeam(@Body input: UpdateTeamInput): TeamView

    /**
     * Leaving sends the same DeleteTeamInput body type that deleteTeam sends, but the response
     * decodes into LeaveTeamResponse.
     */
    @POST("/api/teams/leave")
    suspend fun leaveTeam(@Body input: DeleteTeamInput): LeaveTeamResponse

    @POST("/api/teams/members/me/update")
    suspend fun updateCurrentTeamMember(@Body input: UpdateCurrentTeamMemberInput): TeamView

    @POST("/api/teams/delete")
    suspend fun deleteTeam(@Body input: DeleteTeamInput): DeleteTeamResponse

    @POST("/api/teams/members/remove")
    suspend fun removeTeamMember(@Body input: RemoveTeamMemberInput): TeamView

    @POST("/api/teams/members/admin")
    suspend fun setTeamMemberAdmin(@Body input: SetTeamMemberAdminInput): TeamView

    @POST("/api/teams/transfer")
    suspend fun transferTeam(@Body input: TransferTeamInput): TeamView

    @POST("/api/reports")
    suspend fun createReport(@Body input: TiduanCreateReportInput): TiduanCreateReportResponse

    @POST("/api/reports/withdraw")
    suspend fun withdrawReport(@Body input: TiduanWithdrawReportInput): TiduanWithdrawReportResponse

    /**
     * Retrofit drops a null date from the query string rather than sending it as an empty or
     * literal null value. teamId is required and always sent. For example, teamId t1 with date
     * null yields /api/tiduan/checkin-tasks/current?teamId=t1.
     */
    @GET("/api/tiduan/checkin-tasks/current")
    suspend fun currentTiduanCheckInTasks(
        @Query("teamId") teamId: String,
        @Query("date") date: String? = null,
    ): TiduanCurrentCheckInTaskListResponse

    /**
     * teamId is a path segment, so Retrofit URL-encodes it, and a slash becomes %2F instead of
     * splitting the path. The date query is optional and is omitted when null.
     */
    @GET("/api/tiduan/checkin-teams/{teamId}/daily-summary")
    suspend fun tiduanCheckInDailySummary(
        @Path("teamId") teamId: String,
        @Query("date") date: String? = null,
    ): TiduanCheckInDailySummaryView

    /**
     * page and pageSize are plain Ints with no defaults or bounds checked here, so zero or
     * negative values reach the server as given. Enum filters go through Retrofit's string
     * conversion, which falls back to toString(), and each null filter is omitted. For example,
     * page 1, pageSize 20, with every filter null, gives ?teamId=t1&page=1&pageSize=20.
     */
    @GET("/api/tiduan/checkin-tasks")
    suspend fun tiduanCheckInTasks(
        @Query("teamId") teamId: String,
        @Query("page") page: Int,
        @Query("pageSize") pageSize: Int,
        @Query("activeDate") activeDate: String? = null,
        @Query("source") source: TiduanCheckInTaskSource? = null,
        @Query("status") status: TiduanCheckInTaskStatus? = null,
    ): TiduanCheckInTaskListResponse

    /**
     * taskId is URL-encoded into the path. The same rule applies to the score-statistics path
     * below.
     */
    @GET("/api/tiduan/checkin-tasks/{taskId}")
    suspend fun tiduanCheckInTask(@Path("taskId") taskId: String): TiduanCheckInTaskView

    @GET("/api/tiduan/checkin-tasks/{taskId}/score-statistics")
    suspend fun tiduanCheckInTaskScoreStatistics(@Path("taskId") taskId: String): TiduanCheckInTaskScoreStatisticsView

    /**
     * Create, update and delete all decode into TiduanCheckInTaskView, so even a delete returns a
     * task view rather than a bare status.
     */
    @POST("/api/tiduan/checkin-tasks")
    suspend fun createTiduanCheckInTask(@Body input: TiduanCreateCheckInTaskInput): TiduanCheckInTaskView

    @POST("/api/tiduan/checkin-tasks/update")
    suspend fun updateTiduanCheckInTask(@Body input: TiduanUpdateCheckInTaskInput): TiduanCheckInTaskView

    @POST("/api/tiduan/checkin-tasks/delete")
    suspend fun deleteTiduanCheckInTask(@Body input: TiduanCheckInTaskDeleteInput): TiduanCheckInTaskView

    /**
     * fromDate and toDate are independent and nullable, so sending one bound alone leaves the
     * other out of the query. Query parameters follow declaration order: teamId, page, pageSize,
     * then whichever of fromDate, period, status and toDate are non-null.
     */
    @GET("/api/tiduan/checkin-plans")
    suspend fun tiduanCheckInPlans(
        @Query("teamId") teamId: String,
        @Query("page") page: Int,
        @Query("pageSize") pageSize: Int,
        @Query("fromDate") fromDate: String? = null,
        @Query("period") period: TiduanCheckInPlanPeriod? = null,
        @Query("status") status: TiduanCheckInPlanStatus? = null,
        @Query("toDate") toDate: String? = null,
    ): TiduanCheckInPlanListResponse

    @POST("/api/tiduan/checkin-plans")
    suspend fun createTiduanCheckInPlan(@Body input: TiduanCreateCheckInPlanInput): TiduanCheckInPlanView

    @POST("/api/tiduan/checkin-plans/update")
    suspend fun updateTiduanCheckInPlan(@Body input: TiduanUpdateCheckInPlanInput): TiduanCheckInPlanView

    /**
     * Deleting a plan decodes into its own response type. Deleting a task instead returns the task
     * view.
     */
    @POST("/api/tiduan/checkin-plans/delete")
    suspend fun deleteTiduanCheckInPlan(@Body input: TiduanCheckInPlanDeleteInput): TiduanCheckInPlanDeleteResponse

    /**
     * Personal records take no teamId. Every filter after pageSize is nullable and omitted when
     * null, so page and pageSize alone request an unfiltered page.
     */
    @GET("/api/tiduan/exercise-records")
    suspend fun tiduanExerciseRecords(
        @Query("page") page: Int,
        @Query("pageSize") pageSize: Int,
        @Query("projectId") projectId: String? = null,
        @Query("projectVariantId") projectVariantId: String? = null,
        @Query("recordedFrom") recordedFrom: String? = null,
        @Query("recordedTo") recordedTo: String? = null,
        @Query("sort") sort: TiduanExerciseRecordListSort? = null,
    ): TiduanExerciseRecordListResponse

    /**
     * checkinTaskId has a default, but page and pageSize after it do not. A caller that leaves out
     * checkinTaskId must therefore pass page and pageSize as named arguments. date and scope are
     * required here, unlike the nullable dates elsewhere.
     */
    @GET("/api/tiduan/checkin-teams/{teamId}/exercise-records")
    suspend fun teamTiduanExerciseRecords(
        @Path("teamId") teamId: String,
        @Query("date") date: String,
        @Query("scope") scope: TiduanTeamExerciseRecordScope,
        @Query("checkinTaskId") checkinTaskId: String? = null,
        @Query("page") page: Int,
        @Query("pageSize") pageSize: Int,
        @Query("sort") sort: TiduanExerciseRecordListSort? = null,
    ): TiduanExerciseRecordListResponse

    @POST("/api/tiduan/exercise-records")
    suspend fun createTiduanExerciseRecord(@Body input: TiduanCreateExerciseRecordInput): TiduanExerciseRecordView

    @POST("/api/tiduan/exercise-records/update")
    suspend fun updateTiduanExerciseRecord(@Body input: TiduanUpdateExerciseRecordInput): TiduanExerciseRecordView

    @POST("/api/tiduan/exercise-records/delete")
    suspend fun deleteTiduanExerciseRecord(@Body input: TiduanDeleteExerciseRecordInput): TiduanDeleteExerciseRecordResponse

    /**
     * One POST carries both the URL-encoded teamId path segment and a JSON body. The teamId is not
     * repeated inside the input type's own declaration here.
     */
    @POST("/api/tiduan/checkin-teams/{teamId}/exercise-records/remove-target")
    suspend fun removeTiduanExerciseRecordTarget(
        @Path("teamId") teamId: String,
        @Body input: TiduanRemoveExerciseRecordTargetInput,
    ): TiduanRemoveExerciseRecordTargetResponse

    @GET("/api/tiduan/exercise-icon-presets/manifest")
    suspend fun tiduanExerciseIconPresetManifest(): TiduanExerciseIconPresetManifestView

    /**
     * platform defaults to the android constant. Its string form is used as the query value, which
     * is the constant name unless the enum overrides toString(). Passing another platform requests
     * that platform's plans instead.
     */
    @GET("/api/tiduan/subscriptions/plans")
    suspend fun tiduanSubscriptionPlans(
        @Query("platform") platform: TiduanSubscriptionPlatform = TiduanSubscriptionPlatform.android,
    ): List<TiduanSubscriptionPlanView>

    /**
     * The personal and team entitlement reads decode into the same TiduanEntitlementView, so one
     * renderer can serve both. The team read addresses its team by path.
     */
    @GET("/api/tiduan/subscriptions/me")
    suspend fun currentTiduanSubscription(): TiduanEntitlementView

    @GET("/api/tiduan/subscriptions/teams/{teamId}")
    suspend fun teamTiduanSubscription(
        @Path("teamId") teamId: String,
    ): TiduanEntitlementView

    @POST("/api/tiduan/subscriptions/purchase-intents")
    suspend fun createTiduanSubscriptionPurchaseIntent(
        @Body input: TiduanSubscriptionPurchaseIntentInput,
    ): TiduanSubscriptionPurchaseIntentView

    /**
     * The WeChat and Alipay prepay calls share the same input and view types and differ only in
     * path. Choosing the payment provider means choosing the method.
     */
    @POST("/api/tiduan/subscriptions/wechat/prepay")
    suspend fun createWechatTiduanSubscriptionPrepay(
        @Body input: TiduanSubscriptionPrepayInput,
    ): TiduanSubscriptionPrepayView

    /**
     * Only WeChat has a sync call in this interface. It takes its own input type and returns its
     * own view, separate from the prepay view.
     */
    @POST("/api/tiduan/subscriptions/wechat/sync")
    suspend fun syncWechatTiduanSubscriptionPurchase(
        @Body input: TiduanSubscriptionWechatSyncInput,
    ): TiduanSubscriptionWechatSyncView

    @POST("/api/tiduan/subscriptions/alipay/prepay")
    suspend fun createAlipayTiduanSubscriptionPrepay(
        @Body input: TiduanSubscriptionPrepayInput,
    ): TiduanSubscriptionPrepayView

    @GET("/api/tiduan/user-exercise-projects")
    suspend fun tiduanUserExerciseProjects(): TiduanUserExerciseProjectListView

    /**
     * Every project mutation, including create, update, reorder, hide, show and delete, decodes
     * into the full TiduanUserExerciseProjectListView. Callers can replace their whole list from
     * any response. Hide, show and delete share one mutation input type.
     */
    @POST("/api/tiduan/user-exercise-projects")
    suspend fun createTiduanUserExerciseProject(
        @Body input: TiduanUserExerciseProjectCreateInput,
    ): TiduanUserExerciseProjectListView

    @POST("/api/tiduan/user-exercise-projects/update")
    suspend fun updateTiduanUserExerciseProject(
        @Body input: TiduanUserExerciseProjectUpdateInput,
    ): TiduanUserExerciseProjectListView

    @POST("/api/tiduan/user-exercise-projects/reorder")
    suspend fun reorderTiduanUserExerciseProjects(
        @Body input: TiduanUserExerciseProjectReorderInput,
    ): TiduanUserExerciseProjectListView

    @POST("/api/tiduan/user-exercise-projects/hide")
    suspend fun hideTiduanUserExerciseProject(
        @Body input: TiduanUserExerciseProjectMutationInput,
    ): TiduanUserExerciseProjectListView

    @POST("/api/tiduan/user-exercise-projects/show")
    suspend fun showTiduanUserExerciseProject(
        @Body input: TiduanUserExerciseProjectMutationInput,
    ): TiduanUserExerciseProjectListView

    @POST("/api/tiduan/user-exercise-projects/delete")
    suspend fun deleteTiduanUserExerciseProject(
        @Body input: TiduanUserExerciseProjectMutationInput,
    ): TiduanUserExerciseProjectListView

    /**
     * The intent response is the only typed result of this step. Later calls that complete or
     * delete a file address it by a fileId path segment.
     */
    @POST("/api/files/upload-intent")
    suspend fun createFileUploadIntent(@Body input: CreateFileUploadIntentInput): CreateFileUploadIntentResponse

    /**
     * fileId is URL-encoded into the path. The default body is CompleteFileUploadInput()
     * constructed with no arguments, so a bare call sends that type's default field values.
     */
    @POST("/api/files/{fileId}/complete")
    suspend fun completeFileUpload(
        @Path("fileId") fileId: String,
        @Body input: CompleteFileUploadInput = CompleteFileUploadInput(),
    ): FileMutationResponse

    /**
     * Resolves several files in one POST through a batch input. The batch response is a separate
     * type from the single-file mutation response.
     */
    @POST("/api/files/resolve")
    suspend fun resolveFiles(@Body input: BatchResolveFilesInput): BatchResolveFilesResponse

    /**
     * Deletion is a POST to an action path with an empty-map default body, the same pattern as
     * signOut. It decodes into the same FileMutationResponse as upload completion.
     */
    @POST("/api/files/{fileId}/delete")
    suspend fun deleteFile(
        @Path("fileId") fileId: String,
        @Body body: Map<String, String> = emptyMap(),
    ): FileMutationResponse
}
