/*
 * Four constants whose ordinals follow declaration order, from Name at 0 to Avatar at 3.
 */
package com.elberia.tiduan.feature.profile

enum class ProfileSavingField {
    Name,
    Gender,
    EducationGrade,
    Avatar,
}
