package com.elberia.tiduan.feature.profile

/**
 * Icons a metadata pill can show next to its text.
 */
internal enum class ProfileHomeMetadataIcon {
    EducationGrade,
    Gender,
}
