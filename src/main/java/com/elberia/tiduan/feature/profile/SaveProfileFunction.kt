/*
 * Adapts ProfileViewModel.saveProfile into a four-argument callback that takes a name, gender,
 * education grade and saving field.
 */
package com.elberia.tiduan.feature.profile

import com.elberia.tiduan.core.auth.UserGender

private class SaveProfileFunction(
    private val receiver: ProfileViewModel
) : Function4<String, UserGender, String, ProfileSavingField, Unit> {
    override fun invoke(
        name: String,
        gender: UserGender,
        educationGrade: String,
        field: ProfileSavingField
    ) {
        // The arguments go on in the same order and are not checked or trimmed here.
        receiver.saveProfile(name, gender, educationGrade, field)
    }
}
