/*
 * The two kinds of leading content a record target row can carry.
 */
package com.elberia.tiduan.feature.profile

enum class ProfileRecordTargetLeadingKind {
    FreeCheckIn,
    Task
}
