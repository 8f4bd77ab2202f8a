/*
 * Names the two result-screen modes: creating a record or editing one.
 */
package com.elberia.tiduan.feature.profile

enum class TiduanExerciseRecordResultModeKind {
    Create,
    Edit
}
