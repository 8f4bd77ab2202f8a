/*
 * Holds the profile screen's state and derives the account rows it lists from the session's user.
 * With no user the list is empty. Otherwise it starts with either the user's e-mail or the user's
 * filtered linked accounts, and then always ends with a phone row and a WeChat row, each either
 * linked or missing.
 */
package com.elberia.tiduan.feature.profile

import com.elberia.tiduan.core.auth.AuthLinkedAccountView
import com.elberia.tiduan.core.auth.AuthSessionView

internal data class ProfileUiState(
    val cache: ProfileCacheState = ProfileCacheState(),
    val membership: ProfileMembershipState = ProfileMembershipState(),
    val session: AuthSessionView? = null,
    val operations: ProfileOperationState = ProfileOperationState(),
    val stats: ProfileStatsState = ProfileStatsState()
) {
    val accountRows: List<ProfileAccountRow>
        get() {
            // A null session or user yields no rows at all, not even the phone and WeChat
            // placeholders.
            val user = session?.user ?: return emptyList()
            // Without any linked accounts, the user's own e-mail is shown as a row unless it is synthetic.
            val rows = if (user.linkedAccounts.isEmpty()) {
                if (!user.emailIsSynthetic) {
                    listOf(
                        ProfileAccountRow.Linked(
                            AuthLinkedAccountView(
                                false,
                                user.email,
                                user.emailVerified,
                                "current-user-email",
                                null,
                                null,
                                "email"
                            )
                        )
                    )
                } else {
                    emptyList()
                }
            } else {
                // Google, phone and WeChat entries are dropped case-insensitively; phone and
                // WeChat return only through the dedicated rows appended below, so each appears
                // once.
                user.linkedAccounts
                    .filterNot { it.provider.equals("google", ignoreCase = true) }
                    .filterNot { it.provider.equals("phone", ignoreCase = true) }
                    .filterNot { it.provider.equals("wechat", ignoreCase = true) }
                    .map { ProfileAccountRow.Linked(it) }
            }
            // Example: linked accounts google and github, a linked phone and no WeChat give github
            // Linked, phone Linked, WeChat Missing.
            return rows +
                listOf(
                    user.linkedPhoneAccount
                        ?.let { ProfileAccountRow.Linked(it) }
                        ?: ProfileAccountRow.Missing(MissingLinkedAccountProvider.Phone),
                    user.linkedWeChatAccount
                        ?.let { ProfileAccountRow.Linked(it) }
                        ?: ProfileAccountRow.Missing(MissingLinkedAccountProvider.WeChat)
                )
        }
}
