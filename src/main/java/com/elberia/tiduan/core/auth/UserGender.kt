/*
 * Gender enum encoded through UserGenderSerializer instead of kotlinx's default enum handling.
 */
package com.elberia.tiduan.core.auth

import kotlinx.serialization.Serializable

@Serializable(with = UserGenderSerializer::class)
enum class UserGender {
    male,
    female,
    unknown,
    ;

    companion object {
        /**
         * Lists male and female only, leaving out unknown.
         */
        val knownEntries: List<UserGender> = listOf(male, female)
    }
}
