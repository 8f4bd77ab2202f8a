package com.elberia.tiduan.feature.profile

/**
 * Names the two icons a metadata pill on the profile home can show.
 */
enum class ProfileHomeMetadataIcon {
    EducationGrade,
    Gender,
}
