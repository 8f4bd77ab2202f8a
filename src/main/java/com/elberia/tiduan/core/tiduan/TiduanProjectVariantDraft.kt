/*
 * Represents one editable project variant: it drops units the project disallows, checks that name,
 * unit and value agree, and builds an input payload, refusing drafts that fail the check.
 */
package com.elberia.tiduan.core.tiduan

import java.util.UUID

/**
 * The default id is "variant-" plus the first 12 hex digits of a random UUID with its dashes
 * removed.
 */
data class TiduanProjectVariantDraft(
    val id: String = "variant-" + UUID.randomUUID().toString().replace("-", "").take(12),
    val isActive: Boolean = true,
    val name: String,
    val unitCode: String?,
    val value: Double?,
) {
    val trimmedName: String
        get() = name.trim()

    /**
     * A unit missing from allowedUnitCodes becomes null, and a null unit clears the value; unit
     * "kg" with allowed [null, "s", "min"] yields unit null and value null.
     */
    fun normalized(allowedUnitCodes: List<String?>): TiduanProjectVariantDraft {
        val normalizedUnitCode = unitCode.takeIf { it in allowedUnitCodes }
        return copy(
            unitCode = normalizedUnitCode,
            value = value.takeIf { normalizedUnitCode != null },
        )
    }

    fun validationMessage(): String? {
        val cleanName = name.trim()
        return when {
            cleanName.isEmpty() -> "请输入子项名称"

            unitCode == null && value != null -> "无单位子项不能填写数值"

            // NaN and infinities fail isFinite, so a unit with such a value is rejected like a
            // missing or non-positive one.
            unitCode != null && (value == null || !value.isFinite() || value <= 0.0) ->
                "请输入大于 0 的子项数值"

            else -> null
        }
    }

    fun payload(): TiduanUserExerciseProjectVariantInput {
        // An invalid draft throws IllegalArgumentException carrying the validation message, so
        // checking validationMessage first avoids the exception.
        validationMessage()?.let { message -> throw IllegalArgumentException(message) }
        return TiduanUserExerciseProjectVariantInput(
            id = id,
            isActive = isActive,
            false,
            name = name.trim(),
            unitCode = unitCode,
            value = unitCode?.let { value },
        )
    }
}
