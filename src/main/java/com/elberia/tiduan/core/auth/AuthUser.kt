/*
 * Serializable model of the signed-in user whose computed properties derive profile-setup state,
 * pending deletion, linked-account lookups and an avatar source. preferredAvatarUrl reads
 * preferredAvatarImageSource, which trims the user's own avatar fields and otherwise falls back to
 * linked account profiles.
 */
package com.elberia.tiduan.core.auth

import kotlinx.serialization.Serializable

@Serializable
data class AuthUser(
    val accountDeletion: AccountDeletionView? = null,
    val avatarFileId: String?,
    val avatarUrl: String?,
    val educationGrade: EducationGradeView,
    val email: String,
    val emailIsSynthetic: Boolean,
    val emailVerified: Boolean,
    val gender: UserGender,
    val id: String,
    val linkedAccounts: List<AuthLinkedAccountView>,
    val name: String,
    val profileCompletedAt: String?,
    val role: UserRole
) {
    val requiresProfileSetup: Boolean
        get() = profileCompletedAt == null

    val isPendingDeletion: Boolean
        get() = accountDeletion != null

    /**
     * Provider matching ignores case, so "Phone" also counts; the first match wins.
     */
    val linkedPhoneAccount: AuthLinkedAccountView?
        get() = linkedAccounts.firstOrNull { it.provider.equals("phone", ignoreCase = true) }

    val linkedWeChatAccount: AuthLinkedAccountView?
        get() = linkedAccounts.firstOrNull { it.provider.equals("wechat", ignoreCase = true) }

    val preferredAvatarImageSource: AuthAvatarImageSource
        get() {
            val resolvedFileId = normalizedValueOrNull(avatarFileId)
            val explicitAvatarUrl = normalizedValueOrNull(avatarUrl)
            // If either own field survives trimming, linked accounts are ignored; e.g. fileId "f1"
            // with avatarUrl "  " gives fileId "f1" and a null URL.
            if (resolvedFileId != null || explicitAvatarUrl != null) {
                return AuthAvatarImageSource(
                    avatarFileId = resolvedFileId,
                    avatarUrl = explicitAvatarUrl
                )
            }
            // Fall back to the first linked account profile that carries a usable avatar URL.
            return AuthAvatarImageSource(
                avatarFileId = null,
                avatarUrl = linkedAccounts.firstNotNullOfOrNull { account ->
                    account.profile?.avatarUrl?.let(::normalizedValueOrNull)
                }
            )
        }

    /**
     * Can be null even when the source carries a file id.
     */
    val preferredAvatarUrl: String?
        get() = preferredAvatarImageSource.avatarUrl

    /**
     * Whitespace-only strings become null.
     */
    private fun normalizedValueOrNull(value: String?): String? = value?.trim()?.takeIf { it.isNotEmpty() }
}
