/*
 * Participant modes decoded through a custom serializer that has no string for unknown and passes
 * unknown as its fallback.
 */
package com.elberia.tiduan.core.tiduan

import kotlinx.serialization.Serializable

@Serializable(with = TiduanCheckInParticipantModeSerializer::class)
enum class TiduanCheckInParticipantMode {
    all,
    class_students,
    class_female_students,
    class_male_students,
    include,
    exclude,
    unknown,
}
