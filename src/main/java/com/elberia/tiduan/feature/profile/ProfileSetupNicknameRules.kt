/*
 * Derives the starting nickname for profile setup from an auth session. It also validates edited
 * nicknames: they are trimmed, and ProfileSetupNicknameValidationError is thrown when a name is
 * empty or too long under a weighted length in which Han characters count four.
 */
package com.elberia.tiduan.feature.profile

import com.elberia.tiduan.core.auth.AuthSessionView

object ProfileSetupNicknameRules {
    private const val MaxWeightedLength = 24
    private const val PhoneSignInPlaceholderName = "\u624b\u673a\u53f7\u7528\u6237"

    fun initialName(session: AuthSessionView?): String {
        val user = session?.user ?: return ""
        // Phone sign-ins that still carry the placeholder name start blank instead of prefilled.
        if (shouldStartWithEmptyName(session)) {
            return ""
        }

        // The first non-blank trimmed linked-account display name wins; otherwise the untrimmed
        // user name is used.
        return user.linkedAccounts
            .asSequence()
            .mapNotNull { account -> account.profile?.displayName?.trim() }
            .firstOrNull { it.isNotEmpty() }
            ?: user.name
    }

    fun validatedName(rawName: String): String {
        val trimmed = rawName.trim()
        if (trimmed.isEmpty()) {
            throw ProfileSetupNicknameValidationError(
                "\u6635\u79f0\u4e0d\u80fd\u4e3a\u7a7a\u3002"
            )
        }
        if (weightedLength(trimmed) > MaxWeightedLength) {
            throw ProfileSetupNicknameValidationError(
                "\u6635\u79f0\u592a\u957f\u4e86\uff0c\u8bf7\u6362\u4e00\u4e2a\u66f4\u77ed\u7684\u79f0\u547c\u3002"
            )
        }
        return trimmed
    }

    /**
     * Example: six Han characters weigh 24 and pass; seven weigh 28 and fail.
     */
    fun weightedLength(name: String): Int =
        name.sumOf { char -> if (char.isHanCharacter()) 4 else 1 }

    private fun shouldStartWithEmptyName(session: AuthSessionView): Boolean =
        session.user.requiresProfileSetup &&
            session.user.emailIsSynthetic &&
            session.user.linkedPhoneAccount != null &&
            session.user.name.trim() == PhoneSignInPlaceholderName

    /**
     * Only these three ranges count as Han.
     */
    private fun Char.isHanCharacter(): Boolean =
        code in 0x3400..0x4DBF ||
            code in 0x4E00..0x9FFF ||
            code in 0xF900..0xFAFF
}
