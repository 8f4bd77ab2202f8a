/*
 * Describes the floating exercise badges on the login screen by the drawable each one shows, and
 * supplies the fixed built-in set of them.
 */
package com.elberia.tiduan.feature.auth

import androidx.annotation.DrawableRes
import com.elberia.tiduan.R

/**
 * Equality and hashing come only from iconRes, so two specs that use the same drawable are equal.
 */
internal data class LoginExerciseBadgeSpec(
    @param:DrawableRes val iconRes: Int,
) {
    companion object {
        /**
         * Builds a new list in a fixed order on each call. It holds 26 entries, the same number as
         * LoginPhysics.maximumBadgeCount. Adding an icon here without raising that constant gives
         * more specs than that count allows.
         */
        fun bundledIconSpecs(): List<LoginExerciseBadgeSpec> =
            listOf(
                LoginExerciseBadgeSpec(R.drawable.exercise_icon_aerobics),
                LoginExerciseBadgeSpec(R.drawable.exercise_icon_archery),
                LoginExerciseBadgeSpec(R.drawable.exercise_icon_badminton),
                LoginExerciseBadgeSpec(R.drawable.exercise_icon_baseball),
                LoginExerciseBadgeSpec(R.drawable.exercise_icon_basketball),
                LoginExerciseBadgeSpec(R.drawable.exercise_icon_boxing),
                LoginExerciseBadgeSpec(R.drawable.exercise_icon_cycling),
                LoginExerciseBadgeSpec(R.drawable.exercise_icon_daily_record),
                LoginExerciseBadgeSpec(R.drawable.exercise_icon_dance),
                LoginExerciseBadgeSpec(R.drawable.exercise_icon_dumbbell),
                LoginExerciseBadgeSpec(R.drawable.exercise_icon_football),
                LoginExerciseBadgeSpec(R.drawable.exercise_icon_frisbee),
                LoginExerciseBadgeSpec(R.drawable.exercise_icon_gymnastics),
                LoginExerciseBadgeSpec(R.drawable.exercise_icon_hula_hoop),
                LoginExerciseBadgeSpec(R.drawable.exercise_icon_hurdle_run),
                LoginExerciseBadgeSpec(R.drawable.exercise_icon_jump_rope),
                LoginExerciseBadgeSpec(R.drawable.exercise_icon_long_distance_run),
                LoginExerciseBadgeSpec(R.drawable.exercise_icon_long_jump),
                LoginExerciseBadgeSpec(R.drawable.exercise_icon_pilates),
                LoginExerciseBadgeSpec(R.drawable.exercise_icon_plank),
                LoginExerciseBadgeSpec(R.drawable.exercise_icon_running),
                LoginExerciseBadgeSpec(R.drawable.exercise_icon_skateboard),
                LoginExerciseBadgeSpec(R.drawable.exercise_icon_sprint),
                LoginExerciseBadgeSpec(R.drawable.exercise_icon_swimming),
                LoginExerciseBadgeSpec(R.drawable.exercise_icon_table_tennis),
                LoginExerciseBadgeSpec(R.drawable.exercise_icon_volleyball),
            )
    }
}
