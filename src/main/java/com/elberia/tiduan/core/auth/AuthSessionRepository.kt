/*
 * Holds the app's authentication state as one StateFlow and turns each sign-in, binding, profile
 * and account call on the API service into an update of that flow. The state starts as Checking.
 * Successful session responses replace it, and a session whose user is pending deletion maps to
 * PendingDeletion instead of Authenticated; restore failures, sign-out and deletion requests set
 * Unauthenticated. Phone code sends share a helper that reuses or registers a verification device
 * id in the credential store and retries once when the server reports a specific device error.
 * Error bodies from HTTP failures are parsed as JSON, both to detect that error code and to build
 * readable Apple sign-in errors.
 */
package com.elberia.tiduan.core.auth

import com.elberia.tiduan.core.file.BatchResolveFilesInput
import com.elberia.tiduan.core.file.BatchResolveFilesResponse
import com.elberia.tiduan.core.network.TiduanApiError
import com.elberia.tiduan.core.network.TiduanApiService
import com.elberia.tiduan.core.session.SessionCredentialStore
import java.util.concurrent.CancellationException
import javax.inject.Inject
import javax.inject.Provider
import javax.inject.Singleton
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.RequestBody.Companion.toRequestBody
import retrofit2.HttpException

/**
 * Singleton, so every consumer injected from the same component observes the same state flow.
 */
@Singleton
class AuthSessionRepository @Inject constructor(
    private val api: TiduanApiService,
    private val sessionCredentialStoreProvider: Provider<SessionCredentialStore>
) {
    /**
     * Wraps an already built store in a Provider that returns that same instance on every get(),
     * for construction outside injection.
     */
    constructor(
        api: TiduanApiService,
        sessionCredentialStore: SessionCredentialStore
    ) : this(api, Provider { sessionCredentialStore })

    /**
     * Only this class writes the value; callers see it read-only through state.
     */
    private val mutableState = MutableStateFlow<AuthSessionState>(AuthSessionState.Checking)

    val state: StateFlow<AuthSessionState> = mutableState.asStateFlow()

    /**
     * Calls Provider.get() on every access instead of caching the store at construction.
     */
    private val sessionCredentialStore: SessionCredentialStore
        get() = sessionCredentialStoreProvider.get()

    /**
     * A thrown error and a null session both end in Unauthenticated. Cancellation is rethrown
     * first so the catch-all below does not swallow coroutine cancellation.
     */
    suspend fun restoreSession() {
        val session = try {
            api.currentSession()
        } catch (error: CancellationException) {
            throw error
        } catch (error: Throwable) {
            null
        }
        mutableState.value = session?.toState() ?: AuthSessionState.Unauthenticated
    }

    suspend fun sendPhoneSignInCode(phoneNumber: String): PhoneVerificationSendResponse {
        // An unrecognised format throws before any device registration or network call happens.
        val normalized = PhoneNumberNormalizer.normalize(phoneNumber)
            ?: throw IllegalArgumentException("Unsupported phone number format.")
        val request = RequestPhoneSignInCodeInput(phoneNumber = normalized)
        return sendWithPhoneVerificationDeviceRetry { deviceId ->
            api.sendPhoneSignInCode(deviceId, request)
        }
    }

    /**
     * State changes only after the API call returns; any exception propagates and leaves the
     * previous state in place.
     */
    suspend fun signInWithPhone(phoneNumber: String, code: String): AuthSessionView {
        val normalized = PhoneNumberNormalizer.normalize(phoneNumber)
            ?: throw IllegalArgumentException("Unsupported phone number format.")
        return api.signInWithPhone(
            VerifyPhoneSignInInput(
                code = code,
                phoneNumber = normalized
            )
        ).session.also { mutableState.value = it.toState() }
    }

    suspend fun signInWithAppleIDToken(
        token: String,
        nonce: String?,
        user: SocialIDTokenUserPayload?
    ): AuthSessionView {
        if (token.isBlank()) throw IllegalArgumentException("Apple ID token is missing.")
        return api.signInWithSocialIDToken(
            SocialIDTokenSignInInput(
                idToken = SocialIDTokenPayload(
                    nonce = nonce?.trim()?.takeIf { it.isNotEmpty() },
                    token = token,
                    user = user
                ),
                provider = "apple"
            )
        ).session.also { mutableState.value = it.toState() }
    }

    suspend fun signInWithAppleAuthorizationCode(
        code: String,
        token: String,
        nonce: String?,
        user: SocialIDTokenUserPayload?
    ): AuthSessionView {
        if (code.isBlank()) throw IllegalArgumentException("Apple authorization code is missing.")
        if (token.isBlank()) throw IllegalArgumentException("Apple ID token is missing.")
        // runCatching catches every Throwable, including cancellation. toAppleSignInError returns
        // non-HTTP errors unchanged, so those, cancellation included, are rethrown as they were;
        // only HTTP errors with a readable body are replaced.
        return runCatching {
            api.signInWithAppleAuthorizationCode(
                AppleAuthorizationCodeSignInInput(
                    code = code.trim(),
                    idToken = SocialIDTokenPayload(
                        nonce = nonce?.trim()?.takeIf { it.isNotEmpty() },
                        token = token,
                        user = user
                    )
                )
            ).session
        }.onSuccess { session ->
            mutableState.value = session.toState()
        }.getOrElse { error ->
            throw error.toAppleSignInError()
        }
    }

    /**
     * Shares one endpoint with requestWeChatBindState; the two differ only in the intent they
     * send.
     */
    suspend fun requestWeChatAuthState(): WeChatAuthStateResponse {
        return api.requestWeChatAuthState(
            RequestWeChatAuthStateInput(
                intent = WeChatAuthIntent.sign_in
            )
        )
    }

    suspend fun requestWeChatBindState(): WeChatAuthStateResponse {
        return api.requestWeChatAuthState(
            RequestWeChatAuthStateInput(
                intent = WeChatAuthIntent.bind
            )
        )
    }

    suspend fun signInWithWeChat(code: String, state: String): AuthSessionView {
        return api.signInWithWeChat(
            VerifyWeChatSignInInput(code = code, state = state)
        ).session.also { mutableState.value = it.toState() }
    }

    suspend fun bindWeChat(code: String, state: String): AuthSessionView {
        return api.bindWeChat(
            VerifyWeChatBindInput(code = code, state = state)
        ).session.also { mutableState.value = it.toState() }
    }

    suspend fun unlinkSocialAccount(provider: String, accountId: String): AuthSessionView {
        return api.unlinkSocialAccount(
            SocialAccountUnlinkInput(
                accountId = accountId,
                provider = provider
            )
        ).session.also { mutableState.value = it.toState() }
    }

    suspend fun updateUserProfile(input: UpdateUserProfileInput): AuthSessionView {
        // Rejected on the client, so an unknown gender never reaches the server.
        if (input.gender == UserGender.unknown) {
            throw IllegalArgumentException("Unknown gender cannot be submitted.")
        }
        return api.updateUserProfile(input)
            .also { mutableState.value = it.toState() }
    }

    suspend fun uploadAvatarJPEGData(jpegData: ByteArray): AuthSessionView {
        if (jpegData.isEmpty()) throw IllegalArgumentException("Avatar image is empty.")
        // The upload result is ignored; the fresh session is fetched separately. If that fetch
        // returns null, the method throws and state stays unchanged.
        api.uploadAvatar(jpegData.toRequestBody(JpegMediaType))
        return api.currentSession()
            ?.also { mutableState.value = it.toState() }
            ?: throw IllegalArgumentException("Session is missing after avatar upload.")
    }

    suspend fun educationGrades(): List<EducationGradeView> {
        // Sorts by stageOrder, then gradeOrder, then name. For example, two grades with stageOrder
        // 1 and gradeOrder 2 and 1 come out with gradeOrder 1 first.
        return api.educationGrades()
            .sortedWith(compareBy<EducationGradeView> { it.stageOrder }
                .thenBy { it.gradeOrder }
                .thenBy { it.name })
    }

    suspend fun requestAccountDeletion() {
        // The server call comes first. If it throws, the cookie, the device id and the state are
        // left untouched.
        api.requestAccountDeletion()
        sessionCredentialStore.clearCookieHeader()
        sessionCredentialStore.clearPhoneVerificationDeviceId()
        mutableState.value = AuthSessionState.Unauthenticated
    }

    suspend fun restoreAccountDeletion(): AuthSessionView {
        return api.restoreAccountDeletion()
            .also { mutableState.value = it.toState() }
    }

    suspend fun resolveFiles(fileIds: List<String>): BatchResolveFilesResponse {
        // For example, [" a", "a", "", "b "] becomes ["a", "b"].
        val normalizedIds = fileIds
            .map { it.trim() }
            .filter { it.isNotEmpty() }
            .distinct()
        // Answers an empty request locally, with no network call.
        if (normalizedIds.isEmpty()) return BatchResolveFilesResponse(files = emptyList())
        return api.resolveFiles(BatchResolveFilesInput(fileIds = normalizedIds))
    }

    suspend fun sendPhoneBindCode(phoneNumber: String): PhoneVerificationSendResponse {
        val normalized = PhoneNumberNormalizer.normalize(phoneNumber)
            ?: throw IllegalArgumentException("Unsupported phone number format.")
        return sendWithPhoneVerificationDeviceRetry { deviceId ->
            api.sendPhoneBindCode(
                deviceId = deviceId,
                input = RequestPhoneBindCodeInput(
                    phoneNumber = normalized,
                    purpose = "bind_phone"
                )
            )
        }
    }

    suspend fun verifyPhoneBind(
        phoneNumber: String,
        code: String
    ): PhoneBindVerificationResponse {
        val normalized = PhoneNumberNormalizer.normalize(phoneNumber)
            ?: throw IllegalArgumentException("Unsupported phone number format.")
        val response = api.verifyPhoneBind(
            VerifyPhoneBindInput(code = code, phoneNumber = normalized)
        )
        // The session is optional in this response. State changes only when it is present, and the
        // whole response is returned either way.
        response.session?.let { mutableState.value = it.toState() }
        return response
    }

    suspend fun confirmPhoneBindTakeover(resolutionToken: String): AuthSessionView {
        return api.confirmPhoneBindTakeover(
            ConfirmPhoneBindTakeoverInput(resolutionToken = resolutionToken)
        ).session.also { mutableState.value = it.toState() }
    }

    suspend fun sendPhoneUnbindCode(): PhoneVerificationSendResponse {
        return sendWithPhoneVerificationDeviceRetry { deviceId ->
            api.sendPhoneUnbindCode(deviceId = deviceId)
        }
    }

    suspend fun verifyPhoneUnbind(code: String): AuthSessionView {
        return api.verifyPhoneUnbind(
            VerifyPhoneUnbindInput(code = code)
        ).session.also { mutableState.value = it.toState() }
    }

    suspend fun signOut() {
        // Local credentials and state are cleared before the server call, so sign-out completes on
        // the device even if the request fails.
        sessionCredentialStore.clearCookieHeader()
        sessionCredentialStore.clearPhoneVerificationDeviceId()
        mutableState.value = AuthSessionState.Unauthenticated
        // Any failure other than cancellation is dropped. Cancellation is rethrown after the local
        // state is already Unauthenticated.
        runCatching { api.signOut() }
            .onFailure { error -> if (error is CancellationException) throw error }
    }

    private fun AuthSessionView.toState(): AuthSessionState {
        // The user's isPendingDeletion flag is the only thing that decides between the two
        // signed-in states.
        return if (user.isPendingDeletion) {
            AuthSessionState.PendingDeletion(session = this)
        } else {
            AuthSessionState.Authenticated(session = this)
        }
    }

    private suspend fun requirePhoneVerificationDeviceId(): String {
        // Reuses a stored id. Only when none is stored does it register a new device and persist
        // the returned id for later sends.
        sessionCredentialStore.loadPhoneVerificationDeviceId()?.let { return it }
        val response = api.registerPhoneVerificationDevice()
        sessionCredentialStore.savePhoneVerificationDeviceId(response.deviceId)
        return response.deviceId
    }

    // Retries once with a newly registered device id when the server rejects the stored one.
    private suspend fun <T> sendWithPhoneVerificationDeviceRetry(
        send: suspend (String) -> T
    ): T {
        val firstDeviceId = requirePhoneVerificationDeviceId()
        return try {
            send(firstDeviceId)
        } catch (error: CancellationException) {
            throw error
        } catch (error: Throwable) {
            // Any other failure propagates without a retry.
            if (!error.isPhoneVerificationDeviceRequired()) {
                throw error
            }
            // Clearing first forces requirePhoneVerificationDeviceId to register a new device
            // instead of returning the rejected id. A failure on the second send propagates with
            // no further retry.
            sessionCredentialStore.clearPhoneVerificationDeviceId()
            val retryDeviceId = requirePhoneVerificationDeviceId()
            send(retryDeviceId)
        }
    }

    private fun Throwable.isPhoneVerificationDeviceRequired(): Boolean {
        // True only for an HTTP 400 whose JSON body has a top-level "code" equal to
        // PhoneVerificationDeviceRequiredCode. A missing body, non-object JSON or a parse error
        // all yield false.
        val httpException = this as? HttpException ?: return false
        if (httpException.code() != 400) return false
        return runCatching {
            val body = httpException.response()?.errorBody()?.string() ?: return@runCatching false
            apiErrorJson.parseToJsonElement(body)
                .jsonObject["code"]
                ?.jsonPrimitive
                ?.contentOrNull == PhoneVerificationDeviceRequiredCode
        }.getOrDefault(false)
    }

    private fun Throwable.toAppleSignInError(): Throwable {
        // With no diagnostic, the original throwable is returned, so the caller rethrows it
        // unchanged.
        val diagnostic = extractApiErrorDiagnostic() ?: return this
        return TiduanApiError.Server("Apple 登录失败：$diagnostic")
    }

    private fun Throwable.extractApiErrorDiagnostic(): String? {
        val httpException = this as? HttpException ?: return null
        return runCatching {
            val body = httpException.response()?.errorBody()?.string() ?: return@runCatching null
            val payload = apiErrorJson.parseToJsonElement(body).jsonObject
            // Blank or whitespace-only values count as absent for both fields.
            val code = payload["code"]?.jsonPrimitive?.contentOrNull?.trim()?.takeIf { it.isNotEmpty() }
            val message = payload["error"]?.jsonPrimitive?.contentOrNull?.trim()?.takeIf { it.isNotEmpty() }
            when {
                code != null && message != null -> "$message（$code）"
                message != null -> message
                code != null -> code
                else -> null
            }
        }.getOrNull()
    }

    private companion object {
        /**
         * Media type for the raw bytes posted by uploadAvatarJPEGData.
         */
        val JpegMediaType = "image/jpeg".toMediaType()
        const val PhoneVerificationDeviceRequiredCode = "phone_device_required"
        /**
         * One parser instance, shared by both error-body readers.
         */
        val apiErrorJson = Json {
            ignoreUnknownKeys = true
        }
    }
}
