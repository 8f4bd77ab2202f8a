/*
 * Checks that PhoneNumberNormalizer.normalize turns mainland mobile numbers written with a +86,
 * 0086 or bare 86 prefix, spaces, brackets or dashes into eleven bare digits, and returns null for
 * anything else.
 */
package com.elberia.tiduan.core.auth

import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test

class PhoneNumberNormalizerTest {
    @Test
    fun mainlandNumbersInEveryAcceptedFormBecomeBareElevenDigits() {
        listOf(
            "13800000000",
            " +86 (138) 0000-0000",
            "0086 138 0000 0000",
            "8613800000000",
        ).forEach { input ->
            assertEquals(input, "13800000000", PhoneNumberNormalizer.normalize(input))
        }
    }

    @Test
    fun otherCountriesMalformedAndNonMobileNumbersAreRefused() {
        // The refused cases are: empty input, other country prefixes, ten and twelve digits, a
        // letter, and eleven digits that start with 12.
        listOf(
            "",
            "+1 138 0000 0000",
            "0044 13800000000",
            "1380000000",
            "138000000000",
            "1380000000a",
            "12800000000",
        ).forEach { input ->
            assertNull(input, PhoneNumberNormalizer.normalize(input))
        }
    }
}
