/*
 * Holds the fixed vocabulary for exercise projects: exercise types, compare directions, record
 * media types, and the unit codes each exercise type may use for its result and for its variants.
 * Lookups by exercise type fall back to measurement values or to fixed defaults when the type is
 * unknown, so callers get a usable answer for any string. A recognition type that has a constraint
 * narrows the variant units beyond what the exercise type allows. The display-name functions map
 * codes to Chinese labels and return the raw code when no label exists.
 */
package com.elberia.tiduan.core.tiduan

object TiduanProjectRules {
    val exerciseTypes = listOf("daily_record", "timing", "measurement", "scoring", "versus")
    val compareDirections = listOf("lower_better", "higher_better")
    val recordMediaTypes = listOf("video", "photo", "video_or_photo")
    const val defaultRecordMediaType = "video_or_photo"
    /**
     * Upper bound for weightedNameLength; 24 fits eight Han characters or 24 other characters.
     */
    const val MaxNameWeightedLength = 24

    /**
     * A null entry means the project may have no result unit; daily_record allows only that.
     */
    private val resultUnitCodesByExerciseType = mapOf(
        "measurement" to listOf(
            null, "count", "times", "mm", "cm", "m", "km", "ml", "l", "g", "kg",
            "set", "lap", "pole", "character", "page", "book",
        ),
        "timing" to listOf("ms"),
        "scoring" to listOf(null, "point", "ring", "percent"),
        "daily_record" to listOf(null),
        "versus" to listOf("win_draw_loss"),
    )

    /**
     * Variant units per exercise type, used by allowedVariantUnitCodes only when no recognition
     * constraint applies; null again stands for no unit.
     */
    private val variantUnitCodesByExerciseType = mapOf(
        "measurement" to listOf(
            null, "s", "min", "cm", "m", "km", "g", "kg", "count", "times",
            "set", "lap", "ball", "shot", "pole", "hole",
        ),
        "timing" to listOf(null, "m", "km", "lap", "times", "count", "set", "pole", "dot"),
        "scoring" to listOf(
            null, "s", "game", "min", "count", "times", "set", "ball",
            "shot", "pole", "hole", "sword", "round",
        ),
        "daily_record" to listOf(null, "s", "min"),
        "versus" to listOf(null, "game", "point", "dot", "ball", "round", "sword", "hole", "shot", "kg"),
    )

    private val defaultResultUnitCodeByExerciseType = mapOf(
        "measurement" to "count",
        "timing" to "ms",
        "scoring" to "point",
        "daily_record" to null,
        "versus" to "win_draw_loss",
    )

    private val defaultCompareDirectionByExerciseType = mapOf(
        "measurement" to "higher_better",
        "timing" to "lower_better",
        "scoring" to "higher_better",
        "daily_record" to "higher_better",
        "versus" to "higher_better",
    )

    /**
     * Keyed by recognition type; each entry fixes the exercise type, direction, result unit, media
     * and variant units that a recognized project uses.
     */
    val recognitionConstraints = mapOf(
        "jump_rope" to TiduanProjectRecognitionConstraint(
            exerciseType = "measurement",
            compareDirection = "higher_better",
            resultUnitCode = "count",
            recordMediaType = "video",
            variantUnitCodes = listOf(null, "s", "min"),
        ),
        "jump_rope_target_count" to TiduanProjectRecognitionConstraint(
            exerciseType = "timing",
            compareDirection = "lower_better",
            resultUnitCode = "ms",
            recordMediaType = "video",
            variantUnitCodes = listOf(null, "count"),
        ),
    )

    // Han characters weigh 3, every other character weighs 1.
    fun weightedNameLength(name: String): Int {
        // Counts UTF-16 chars, so a character outside the Basic Multilingual Plane adds 2, since
        // neither surrogate lies in a Han range; two Han characters followed by "ab" give 3 + 3 +
        // 1 + 1 = 8.
        var total = 0
        name.forEach { character ->
            total += if (character.isHanCharacter()) 3 else 1
        }
        return total
    }

    fun allowedResultUnitCodes(exerciseType: String): List<String?> {
        // An unknown exercise type gets the measurement list rather than an empty one.
        return resultUnitCodesByExerciseType[exerciseType]
            ?: resultUnitCodesByExerciseType.getValue("measurement")
    }

    fun allowedVariantUnitCodes(exerciseType: String, recognitionType: String?): List<String?> {
        // A recognition type with a constraint leaves the function through the non-local return
        // inside let; for example ("measurement", "jump_rope") yields [null, "s", "min"] instead
        // of the measurement list. A null or unconstrained recognition type falls through to the
        // exercise-type lookup.
        recognitionType
            ?.let { type -> recognitionConstraints[type] }
            ?.let { constraint -> return constraint.variantUnitCodes }
        return variantUnitCodesByExerciseType[exerciseType]
            ?: variantUnitCodesByExerciseType.getValue("measurement")
    }

    fun defaultResultUnitCode(exerciseType: String): String? {
        // Membership is checked first because daily_record maps to null, and a plain ?: would turn
        // that null into "count"; only unknown types get "count".
        if (exerciseType in defaultResultUnitCodeByExerciseType) {
            return defaultResultUnitCodeByExerciseType[exerciseType]
        }
        return "count"
    }

    fun defaultCompareDirection(exerciseType: String): String {
        // Unknown exercise types default to higher_better.
        return defaultCompareDirectionByExerciseType[exerciseType] ?: "higher_better"
    }

    fun displayNameForExerciseType(exerciseType: String): String {
        return when (exerciseType) {
            "measurement" -> "竞量"
            "daily_record" -> "日常记录"
            "timing" -> "竞时"
            "scoring" -> "竞分值"
            "versus" -> "竞胜负"
            else -> exerciseType
        }
    }

    fun displayNameForCompareDirection(compareDirection: String): String {
        return when (compareDirection) {
            "lower_better" -> "越小越好"
            "higher_better" -> "越大越好"
            else -> compareDirection
        }
    }

    fun displayNameForRecordMediaType(recordMediaType: String): String {
        return when (recordMediaType) {
            "video" -> "视频"
            "photo" -> "照片"
            "video_or_photo" -> "视频或照片"
            else -> recordMediaType
        }
    }

    fun displayNameForRecognitionType(recognitionType: String?): String {
        return when (recognitionType) {
            "jump_rope" -> "计时跳绳识别"
            "jump_rope_target_count" -> "计量跳绳识别"
            else -> recognitionType ?: "无"
        }
    }

    fun displayNameForUnitCode(unitCode: String?, units: List<UnitView>): String {
        // Precedence: a null code gets the fixed no-unit label, then a name from the passed units
        // list wins, then the built-in name, and finally the code itself.
        if (unitCode == null) return "无单位"
        val persisted = units.firstOrNull { it.code == unitCode }?.name
        if (persisted != null) return persisted
        return defaultUnitNames[unitCode] ?: unitCode
    }

    /**
     * Built-in labels, used only when the units list has no entry for the code.
     */
    private val defaultUnitNames = mapOf(
        "m" to "米",
        "km" to "千米",
        "cm" to "厘米",
        "mm" to "毫米",
        "s" to "秒",
        "ms" to "毫秒",
        "min" to "分钟",
        "g" to "克",
        "kg" to "千克",
        "times" to "次",
        "count" to "个",
        "point" to "分",
        "dot" to "点",
        "lap" to "圈",
        "round" to "回合",
        "ball" to "球",
        "hole" to "洞",
        "shot" to "发",
        "set" to "组",
        "game" to "局",
        "ml" to "毫升",
        "l" to "升",
        "ring" to "环",
        "percent" to "%",
        "win_draw_loss" to "胜平负",
        "pole" to "杆",
        "sword" to "剑",
        "character" to "字",
        "page" to "页",
        "book" to "本",
    )
}
