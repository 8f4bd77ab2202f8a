/*
 * STAND-IN for the app's API server: session, account, phone, WeChat/Apple sign-in, reference data
 * and mobile config endpoints. SMS codes are random and printed to stdout (the SMS gateway stand-in).
 */
package com.elberia.tiduan.stubs.server

import com.elberia.tiduan.core.auth.AccountDeletionView
import com.elberia.tiduan.core.auth.AppleAuthorizationCodeSignInInput
import com.elberia.tiduan.core.auth.AuthLinkedAccountProfileView
import com.elberia.tiduan.core.auth.AuthLinkedAccountView
import com.elberia.tiduan.core.auth.AuthSession
import com.elberia.tiduan.core.auth.AuthSessionView
import com.elberia.tiduan.core.auth.AuthUser
import com.elberia.tiduan.core.auth.AvatarUploadResponse
import com.elberia.tiduan.core.auth.ConfirmPhoneBindTakeoverInput
import com.elberia.tiduan.core.auth.EducationGradeView
import com.elberia.tiduan.core.auth.PhoneBindTakeoverResponse
import com.elberia.tiduan.core.auth.PhoneBindVerificationResponse
import com.elberia.tiduan.core.auth.PhoneBindVerificationStatus
import com.elberia.tiduan.core.auth.PhoneNumberView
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
import com.elberia.tiduan.core.auth.UserGender
import com.elberia.tiduan.core.auth.UserRole
import com.elberia.tiduan.core.auth.VerifyPhoneBindInput
import com.elberia.tiduan.core.auth.VerifyPhoneSignInInput
import com.elberia.tiduan.core.auth.VerifyPhoneUnbindInput
import com.elberia.tiduan.core.auth.VerifyWeChatBindInput
import com.elberia.tiduan.core.auth.VerifyWeChatSignInInput
import com.elberia.tiduan.core.auth.WeChatAuthResponse
import com.elberia.tiduan.core.auth.WeChatAuthStateResponse
import com.elberia.tiduan.core.config.MobileConfigResponse
import com.elberia.tiduan.core.config.MobilePlatformVersionPolicy
import com.elberia.tiduan.core.tiduan.UnitView
import java.time.Duration
import java.time.temporal.ChronoUnit

private val MainlandMobile = Regex("^1[3-9]\\d{9}$")
const val WeChatAppId = "wx-stand-in"

fun StandInState.gradeView(id: String?): EducationGradeView? = educationGrades.firstOrNull { it.id == id }?.let {
    EducationGradeView(code = it.code, gradeOrder = it.gradeOrder, id = it.id, name = it.name, stage = it.stage, stageName = it.stageName, stageOrder = it.stageOrder)
}

fun maskPhone(phone: String): String = phone.take(3) + "****" + phone.takeLast(4)

fun StandInState.User.signInMethods(): Int = linked.size

fun StandInState.userView(user: StandInState.User): AuthUser = AuthUser(
    accountDeletion = user.deletionRequestedAt?.let { requestedAt ->
        val scheduledAt = requestedAt.plus(30, ChronoUnit.DAYS)
        AccountDeletionView(
            remainingDays = Duration.between(now(), scheduledAt).toDays().toInt().coerceAtLeast(0),
            requestedAt = requestedAt.toString(),
            scheduledAt = scheduledAt.toString(),
            status = "pending",
        )
    },
    avatarFileId = user.avatarFileId,
    avatarUrl = user.avatarFileId?.let(::fileUrl),
    educationGrade = gradeView(user.educationGradeId)!!,
    email = user.email,
    emailIsSynthetic = user.emailIsSynthetic,
    emailVerified = !user.emailIsSynthetic,
    // Users who never chose one are rewritten to a value the app reads as unknown (withUnsetGenders).
    gender = if (user.gender == "female") UserGender.female else UserGender.male,
    id = user.id,
    linkedAccounts = user.linked.map { linked ->
        AuthLinkedAccountView(
            canUnlink = linked.provider != "phone" && user.signInMethods() > 1,
            email = null,
            emailVerified = null,
            id = linked.id,
            phone = linked.phone?.let { PhoneNumberView(countryCode = "86", e164Masked = "+86" + maskPhone(it), nationalNumberMasked = maskPhone(it)) },
            profile = if (linked.provider == "phone") null else AuthLinkedAccountProfileView(
                avatarUrl = null,
                displayName = if (linked.provider == "wechat") "微信用户" else "Apple 用户",
                externalIdMasked = "****" + linked.externalId.takeLast(4),
            ),
            provider = linked.provider,
        )
    },
    name = user.name,
    profileCompletedAt = user.profileCompletedAt?.toString(),
    role = UserRole.user,
)

fun StandInState.sessionView(session: StandInState.Session): AuthSessionView {
    val user = users.getValue(session.userId)
    return AuthSessionView(
        session = AuthSession(expiresAt = session.expiresAt.toString(), id = session.id, userId = user.id),
        user = userView(user),
    )
}

/** Finds the user keyed on a provider's id, or creates one, and opens a session for it. */
private fun Call.signInLinked(provider: String, externalId: String, name: String, phone: String? = null): AuthSessionView {
    val user = state.userByLinked(provider, externalId) ?: state.createUser(name).also { user ->
        user.linked += StandInState.Linked(state.newId("account"), provider, externalId, phone)
    }
    return state.sessionView(state.openSession(this, user))
}

private fun Call.normalizedPhone(raw: String): String = raw.trim().also { ensure(MainlandMobile.matches(it), "Invalid phone number") }

/** Issues a code for the phone: a random code written to the log, with the resend and daily limits. */
private fun Call.sendCode(phone: String, scene: String, userId: String?): PhoneVerificationSendResponse {
    val deviceId = header("x-tiduan-device-id")
    if (deviceId == null || deviceId !in state.devices) invalid("Phone verification device is required", "phone_device_required")
    val now = state.now()
    val sent = state.challenges.filter { it.phone == phone && it.sentAt.atZone(state.settings.zone).toLocalDate() == state.today() }
    sent.lastOrNull()?.let { last ->
        if (last.sentAt.plusSeconds(state.settings.smsResendSeconds).isAfter(now)) {
            throw ApiFailure(429, "phone_code_resend_too_soon", "Verification code was sent too recently")
        }
    }
    if (sent.size >= state.settings.smsDailyLimit) throw ApiFailure(429, "phone_code_daily_limit", "Daily verification code limit reached")
    val challenge = StandInState.Challenge(state.newId("challenge"), phone, scene, userId, state.randomCode(), now, now.plusSeconds(300))
    state.challenges += challenge
    println("[stand-in SMS] to ${maskPhone(phone)} ($scene): code ${challenge.code}")
    return PhoneVerificationSendResponse(
        challengeId = challenge.id,
        dailyRemaining = state.settings.smsDailyLimit - sent.size - 1,
        expiresAt = challenge.expiresAt.toString(),
        resendAvailableAt = now.plusSeconds(state.settings.smsResendSeconds).toString(),
    )
}

private fun Call.consumeCode(phone: String, scene: String, code: String, userId: String?) {
    val challenge = state.challenges.lastOrNull { it.phone == phone && it.scene == scene && it.userId == userId && !it.used && it.expiresAt.isAfter(state.now()) }
    if (challenge == null || challenge.code != code.trim()) invalid("Invalid verification code", "phone_code_invalid")
    challenge.used = true
}

fun authRoutes(server: StandInServer) = with(server) {
    route("GET", "/api/mobile/config") { call ->
        val s = call.state.settings
        val policy = MobilePlatformVersionPolicy(
            latestBuild = s.latestBuild,
            latestVersion = s.latestVersion,
            minRecommendedBuild = s.minRecommendedBuild,
            minSupportedBuild = s.minSupportedBuild,
            storeUrl = s.storeUrl,
            updateRecommendedMessage = "发现新版本，建议更新。",
            updateRequiredMessage = "当前版本过低，请更新后继续使用。",
        )
        call.ok(MobileConfigResponse(android = policy, apiContractVersion = 1, featureFlags = emptyMap(), ios = policy, serverTime = call.state.now().toString()))
    }
    route("GET", "/api/education-grades") { call -> call.ok(call.state.educationGrades.map { call.state.gradeView(it.id)!! }) }
    route("GET", "/api/units") { call ->
        call.ok(call.state.units.map { UnitView(baseCode = it.baseCode, code = it.code, decimalPlaces = it.decimalPlaces, dimension = it.dimension, factorToBase = it.factorToBase, name = it.name) })
    }

    route("GET", "/api/auth/session-view") { call ->
        call.user(allowPendingDeletion = true)
        call.ok(call.state.sessionView(call.state.sessionOf(call)))
    }
    route("POST", "/api/auth/sign-out") { call ->
        call.sessionToken()?.let { call.state.sessions.remove(it) }
        call.ok(mapOf("success" to true))
    }
    route("POST", "/api/auth/update-user") { call ->
        val user = call.user()
        val input = call.body<UpdateUserProfileInput>()
        val name = input.name.trim()
        ensure(name.isNotEmpty() && name.length <= 40, "Name must be 1 to 40 characters")
        ensure(input.gender != UserGender.unknown, "Gender is required")
        if (call.state.gradeView(input.educationGradeId) == null) notFound("Education grade was not found")
        user.name = name
        user.gender = input.gender.name
        user.educationGradeId = input.educationGradeId
        if (user.profileCompletedAt == null) user.profileCompletedAt = call.state.now()
        call.ok(call.state.sessionView(call.state.sessionOf(call)))
    }
    route("POST", "/api/users/me/avatar") { call ->
        val user = call.user()
        ensure(call.bytes.isNotEmpty(), "Avatar image is empty")
        val mime = call.header("Content-Type")?.substringBefore(';')?.trim() ?: "image/jpeg"
        ensure(mime.startsWith("image/"), "Avatar must be an image")
        val file = StandInState.StoredFile(call.state.newId("file"), user.id, "image", mime, "avatar", "avatar.jpg", call.bytes.size)
        file.bytes = call.bytes
        file.status = "ready"
        call.state.files[file.id] = file
        user.avatarFileId = file.id
        call.ok(AvatarUploadResponse(avatarUrl = call.state.fileUrl(file.id), fileId = file.id))
    }
    route("POST", "/api/users/me/account-deletion") { call ->
        val user = call.user()
        val input = call.body<com.elberia.tiduan.core.auth.AccountDeletionRequestInput>()
        ensure(input.confirmation == "DELETE_ACCOUNT", "Account deletion must be confirmed")
        user.deletionRequestedAt = call.state.now()
        call.ok(call.state.userView(user).accountDeletion!!)
    }
    route("POST", "/api/users/me/account-deletion/restore") { call ->
        val user = call.user(allowPendingDeletion = true)
        if (user.deletionRequestedAt == null) conflict("Account is not pending deletion")
        user.deletionRequestedAt = null
        call.ok(call.state.sessionView(call.state.sessionOf(call)))
    }

    // ---- phone ----
    route("POST", "/api/phone-verification/devices") { call ->
        val deviceId = call.state.newId("device")
        call.state.devices += deviceId
        call.ok(PhoneVerificationDeviceRegistrationResponse(deviceId = deviceId))
    }
    route("POST", "/api/auth/phone/mobile/send-code") { call ->
        val phone = call.normalizedPhone(call.body<RequestPhoneSignInCodeInput>().phoneNumber)
        call.ok(call.sendCode(phone, "sign_in", null))
    }
    route("POST", "/api/auth/phone/mobile/sign-in") { call ->
        val input = call.body<VerifyPhoneSignInInput>()
        val phone = call.normalizedPhone(input.phoneNumber)
        call.consumeCode(phone, "sign_in", input.code, null)
        call.ok(PhoneSignInResponse(session = call.signInLinked("phone", phone, "用户" + phone.takeLast(4), phone)))
    }
    route("POST", "/api/users/me/phone/send-code") { call ->
        val user = call.user()
        val phone = call.normalizedPhone(call.body<RequestPhoneBindCodeInput>().phoneNumber)
        if (user.phone == phone) conflict("Phone number is already bound to this account")
        call.ok(call.sendCode(phone, "bind_phone", user.id))
    }
    route("POST", "/api/users/me/phone/verify-bind") { call ->
        val user = call.user()
        val input = call.body<VerifyPhoneBindInput>()
        val phone = call.normalizedPhone(input.phoneNumber)
        call.consumeCode(phone, "bind_phone", input.code, user.id)
        val phoneView = PhoneNumberView(countryCode = "86", e164Masked = "+86" + maskPhone(phone), nationalNumberMasked = maskPhone(phone))
        val owner = call.state.userByLinked("phone", phone)
        if (owner != null && owner.id != user.id) {
            // Bound to another account: the app asks, then confirms the takeover with this token.
            val takeover = StandInState.Takeover(call.state.newId("takeover"), phone, user.id, call.state.now().plusSeconds(600))
            call.state.takeovers[takeover.token] = takeover
            call.ok(PhoneBindVerificationResponse(phone = phoneView, resolutionToken = takeover.token, session = null, status = PhoneBindVerificationStatus.conflict))
        } else {
            user.linked.removeAll { it.provider == "phone" }
            user.linked += StandInState.Linked(call.state.newId("account"), "phone", phone, phone)
            call.ok(PhoneBindVerificationResponse(phone = phoneView, session = call.state.sessionView(call.state.sessionOf(call)), status = PhoneBindVerificationStatus.bound))
        }
    }
    route("POST", "/api/users/me/phone/confirm-takeover") { call ->
        val user = call.user()
        val token = call.body<ConfirmPhoneBindTakeoverInput>().resolutionToken
        val takeover = call.state.takeovers.remove(token)?.takeIf { it.userId == user.id && it.expiresAt.isAfter(call.state.now()) }
            ?: invalid("Takeover token is invalid or expired", "phone_takeover_invalid")
        call.state.userByLinked("phone", takeover.phone)?.linked?.removeAll { it.provider == "phone" }
        user.linked.removeAll { it.provider == "phone" }
        user.linked += StandInState.Linked(call.state.newId("account"), "phone", takeover.phone, takeover.phone)
        call.ok(PhoneBindTakeoverResponse(session = call.state.sessionView(call.state.sessionOf(call)), status = "bound"))
    }
    route("POST", "/api/users/me/phone/send-unbind-code") { call ->
        val user = call.user()
        val phone = user.phone ?: conflict("No phone number is bound")
        call.ok(call.sendCode(phone, "unbind_phone", user.id))
    }
    route("POST", "/api/users/me/phone/verify-unbind") { call ->
        val user = call.user()
        val phone = user.phone ?: conflict("No phone number is bound")
        call.consumeCode(phone, "unbind_phone", call.body<VerifyPhoneUnbindInput>().code, user.id)
        if (user.signInMethods() <= 1) conflict("Cannot unbind the only sign-in method")
        user.linked.removeAll { it.provider == "phone" }
        call.ok(PhoneUnbindResponse(session = call.state.sessionView(call.state.sessionOf(call)), status = "unbound"))
    }
    route("POST", "/api/users/me/linked-accounts/unlink") { call ->
        val user = call.user()
        val input = call.body<SocialAccountUnlinkInput>()
        val linked = user.linked.firstOrNull { it.id == input.accountId && it.provider == input.provider } ?: notFound("Linked account was not found")
        if (linked.provider == "phone") invalid("Phone numbers are unbound with a verification code")
        if (user.signInMethods() <= 1) conflict("Cannot unlink the only sign-in method")
        user.linked.remove(linked)
        call.ok(SocialAccountUnlinkResponse(session = call.state.sessionView(call.state.sessionOf(call))))
    }

    // ---- WeChat and Apple: the codes their stand-ins hand the app key the account ----
    route("POST", "/api/auth/wechat/mobile/start") { call ->
        val input = call.body<RequestWeChatAuthStateInput>()
        val userId = if (input.intent.name == "bind") call.user().id else null
        val state = StandInState.AuthState(call.state.newId("wxstate"), input.intent.name, userId, call.state.now().plusSeconds(600))
        call.state.weChatStates[state.state] = state
        call.ok(WeChatAuthStateResponse(expiresAt = state.expiresAt.toString(), scope = "snsapi_userinfo", state = state.state, wechatAppId = WeChatAppId))
    }
    route("POST", "/api/auth/wechat/mobile/sign-in") { call ->
        val input = call.body<VerifyWeChatSignInInput>()
        call.takeWeChatState(input.state, "sign_in", null)
        val code = input.code.trim().ifEmpty { invalid("WeChat code is invalid", "wechat_code_invalid") }
        // Unlike WeChat's OAuth flow, where the one-time code is exchanged with WeChat for the
        // user's openid, the trimmed code itself is the account key here, so sending the same code
        // again signs in the same user.
        call.ok(WeChatAuthResponse(session = call.signInLinked("wechat", code, "微信用户")))
    }
    route("POST", "/api/users/me/wechat/bind") { call ->
        val user = call.user()
        val input = call.body<VerifyWeChatBindInput>()
        call.takeWeChatState(input.state, "bind", user.id)
        val code = input.code.trim().ifEmpty { invalid("WeChat code is invalid", "wechat_code_invalid") }
        // The code is again taken as the WeChat account id with no exchange, so the already-bound
        // check compares code strings.
        val owner = call.state.userByLinked("wechat", code)
        if (owner != null && owner.id != user.id) conflict("WeChat account is bound to another user", "wechat_already_bound")
        if (owner == null) {
            user.linked.removeAll { it.provider == "wechat" }
            user.linked += StandInState.Linked(call.state.newId("account"), "wechat", code)
        }
        call.ok(WeChatAuthResponse(session = call.state.sessionView(call.state.sessionOf(call))))
    }
    route("POST", "/api/auth/apple/mobile/sign-in") { call ->
        val input = call.body<AppleAuthorizationCodeSignInInput>()
        val code = input.code.trim().ifEmpty { invalid("Apple authorization code is missing", "apple_code_invalid") }
        // Apple's authorization code is not exchanged with Apple for tokens; the trimmed code
        // string itself keys the account.
        call.ok(SocialSignInResponse(session = call.signInLinked("apple", code, "Apple 用户")))
    }
    route("POST", "/api/auth/sign-in/social") { call ->
        val input = call.body<SocialIDTokenSignInInput>()
        ensure(input.provider == "apple", "Unsupported provider")
        // The ID token is neither parsed nor signature-checked as a Sign in with Apple JWT would
        // be; the whole trimmed token string keys the account, so a new token for the same Apple
        // user makes a new user here.
        val token = input.idToken.token.trim().ifEmpty { invalid("Apple id token is missing", "apple_token_invalid") }
        call.ok(SocialSignInResponse(session = call.signInLinked("apple", token, "Apple 用户")))
    }
}

private fun Call.takeWeChatState(value: String, intent: String, userId: String?) {
    val state = state.weChatStates.remove(value)
    if (state == null || state.intent != intent || state.userId != userId || state.expiresAt.isBefore(this.state.now())) {
        invalid("WeChat state is invalid", "wechat_state_invalid")
    }
}
