/*
 * Backs the status enum's serialization with the shared unknown-enum serializer; only "bound" and
 * "conflict" get string mappings, and unknown is passed on its own as the last argument.
 */
package com.elberia.tiduan.core.auth

import com.elberia.tiduan.core.network.TiduanUnknownEnumSerializer

internal object PhoneBindVerificationStatusSerializer :
    TiduanUnknownEnumSerializer<PhoneBindVerificationStatus>(
        "PhoneBindVerificationStatus",
        mapOf(
            "bound" to PhoneBindVerificationStatus.bound,
            "conflict" to PhoneBindVerificationStatus.conflict,
        ),
        PhoneBindVerificationStatus.unknown,
    )
