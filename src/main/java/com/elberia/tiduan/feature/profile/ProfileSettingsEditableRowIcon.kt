package com.elberia.tiduan.feature.profile

/**
 * Names four icon kinds for editable profile settings rows, ordered as declared.
 */
enum class ProfileSettingsEditableRowIcon { Avatar, EducationGrade, Gender, Name }
