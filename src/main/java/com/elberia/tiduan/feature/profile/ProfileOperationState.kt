/*
 * Bundles profile operation progress flags, errors, phone-bind data and education grades into one
 * immutable value.
 */
package com.elberia.tiduan.feature.profile

import com.elberia.tiduan.core.auth.EducationGradeView

/**
 * With no arguments every field is idle: empty grades, false flags, zero token and null error,
 * conflict, saving field and account id.
 */
internal data class ProfileOperationState(
    val educationGrades: List<EducationGradeView> = emptyList(),
    val errorMessage: String? = null,
    val isBindingWeChat: Boolean = false,
    val isLoadingEducationGrades: Boolean = false,
    val isPhoneWorking: Boolean = false,
    val isRequestingAccountDeletion: Boolean = false,
    val isSigningOut: Boolean = false,
    val phoneCodeRequested: Boolean = false,
    val phoneCodeRequestToken: Int = 0,
    val phoneConflict: PhoneBindConflict? = null,
    val savingField: ProfileSavingField? = null,
    val workingLinkedAccountId: String? = null
)
