/*
 * Reduces user-entered phone text to a bare 11-digit mainland China mobile number, or null when
 * that is not possible. Spaces, dashes and parentheses are stripped first, then an optional +86,
 * 0086 or bare 86 prefix is removed, and what remains must match the mobile pattern.
 */
package com.elberia.tiduan.core.auth

internal object PhoneNumberNormalizer {
    fun normalize(phoneNumber: String): String? {
        val normalized = phoneNumber
            .trim()
            .replace(FormattingRegex, "")
        // Input made only of spaces, dashes or parentheses is empty at this point and is rejected.
        if (normalized.isEmpty()) return null
        val mainlandNumber = when {
            normalized.startsWith(PlusPrefix) -> {
                // A plus followed by any other country code is rejected; for example, "+86
                // 138-0013-8000" normalizes to "+8613800138000" and drops three characters to
                // leave "13800138000".
                if (!normalized.startsWith("+$MainlandChinaCountryCode")) return null
                normalized.drop(1 + MainlandChinaCountryCode.length)
            }
            normalized.startsWith(InternationalPrefix) -> {
                if (!normalized.startsWith(
                        "$InternationalPrefix$MainlandChinaCountryCode",
                    )
                ) {
                    return null
                }
                normalized.drop(
                    InternationalPrefixLength + MainlandChinaCountryCodeLength,
                )
            }
            // A bare 86 prefix is stripped only at exactly 13 characters, so an 11-character input
            // starting with 86 falls to the next branch and then fails the mobile pattern.
            normalized.length == MainlandChinaMobileLength + MainlandChinaCountryCodeLength &&
                normalized.startsWith(MainlandChinaCountryCode) -> {
                normalized.drop(MainlandChinaCountryCodeLength)
            }
            normalized.length == MainlandChinaMobileLength -> normalized
            else -> return null
        }
        if (!mainlandNumber.all(Char::isDigit)) return null
        return mainlandNumber.takeIf { it.matches(MainlandChinaMobileRegex) }
    }

    private const val InternationalPrefix = "00"
    private const val InternationalPrefixLength = 2
    private const val MainlandChinaCountryCode = "86"
    private const val MainlandChinaCountryCodeLength = 2
    private const val MainlandChinaMobileLength = 11
    private const val PlusPrefix = "+"
    private val FormattingRegex = Regex("[\\s()-]+")
    private val MainlandChinaMobileRegex = Regex("^1[3-9]\\d{9}$")
}
