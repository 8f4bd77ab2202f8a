/*
 * Holds the whole profile setup screen state as one immutable value. Its derived properties pick
 * the texts and flags from step and the loading, saving and sign-out flags.
 */
package com.elberia.tiduan.feature.profile

import com.elberia.tiduan.core.auth.EducationGradeView
import com.elberia.tiduan.core.auth.UserGender

data class ProfileSetupUiState(
    val educationGrades: List<EducationGradeView> = emptyList(),
    val errorMessage: String? = null,
    val isLoadingGrades: Boolean = true,
    val isSaving: Boolean = false,
    val isSigningOut: Boolean = false,
    val nickname: String = "",
    val selectedEducationGradeId: String? = null,
    val selectedGender: UserGender = UserGender.female,
    val step: ProfileSetupStep = ProfileSetupStep.Nickname,
) {
    /**
     * True only when grades are loaded, no save is running, the trimmed nickname is not empty and
     * a grade id is set. For example, nickname "  " trims to empty, so the result is false.
     */
    val canSubmit: Boolean
        get() = !isLoadingGrades && !isSaving && nickname.trim().isNotEmpty() && selectedEducationGradeId != null

    /**
     * On the nickname step the working indicator follows sign-out; on the details step it follows
     * saving.
     */
    val isPrimaryActionWorking: Boolean
        get() = when (step) {
            ProfileSetupStep.Nickname -> isSigningOut
            ProfileSetupStep.Details -> isSaving
        }

    val primaryActionTitle: String
        get() = when (step) {
            ProfileSetupStep.Nickname -> "下一步"
            ProfileSetupStep.Details -> if (isSaving) "保存中" else "完成"
        }

    val title: String
        get() = when (step) {
            ProfileSetupStep.Nickname -> "Hi，欢迎来到这里，请问我该怎么称呼你呢？"
            ProfileSetupStep.Details -> "${normalizedNicknameText}，你好啊！设置你的性别和年级后，我会推荐给你最适合的体锻项目哦～"
        }

    /**
     * Null when no id is selected or when the id is not in the loaded list.
     */
    val selectedEducationGrade: EducationGradeView?
        get() = educationGrades.firstOrNull { it.id == selectedEducationGradeId }

    // Falls back to a generic form of address when the nickname fails validation.
    private val normalizedNicknameText: String
        get() = runCatching { ProfileSetupNicknameRules.validatedName(nickname) }.getOrDefault("同学")
}
