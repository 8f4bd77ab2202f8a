/*
 * Builds the participant mode serializer from a map of wire strings to constants, with each key
 * spelled exactly like its constant. The unknown constant has no key in the map and is supplied
 * separately as the fallback value.
 */
package com.elberia.tiduan.core.tiduan

import com.elberia.tiduan.core.network.TiduanUnknownEnumSerializer

object TiduanCheckInParticipantModeSerializer : TiduanUnknownEnumSerializer<TiduanCheckInParticipantMode>(
    serialName = "TiduanCheckInParticipantMode",
    values = mapOf(
        "all" to TiduanCheckInParticipantMode.all,
        "class_students" to TiduanCheckInParticipantMode.class_students,
        "class_female_students" to TiduanCheckInParticipantMode.class_female_students,
        "class_male_students" to TiduanCheckInParticipantMode.class_male_students,
        "include" to TiduanCheckInParticipantMode.include,
        "exclude" to TiduanCheckInParticipantMode.exclude,
    ),
    unknown = TiduanCheckInParticipantMode.unknown,
)
