/*
 * Translates kebab-case icon keys into drawable resource ids from the app's generated R class. It
 * is a single extension function on String: callers pass a key and get back either a drawable id
 * or null. Deciding what to show when the result is null is left entirely to the caller.
 */
package com.elberia.tiduan.core.tiduan

import com.elberia.tiduan.R

/**
 * Matching is exact and case-sensitive over the whole string, so "jump-rope" and "jump-rope-time"
 * are separate keys with separate drawables, while "Jump-Rope", "jump_rope" or a key with trailing
 * whitespace falls through to the else branch and yields null. Any key not listed also gives null.
 * The "default" key is an ordinary entry here and is not substituted automatically, so a caller
 * that wants a fallback icon must call "default".tiduanExerciseIconResourceId() or pick its own.
 * The list also covers non-sport keys such as "homework", "reading", "setting" and "backpack".
 * Adding an icon needs both a drawable resource and a new branch here.
 */
fun String.tiduanExerciseIconResourceId(): Int? = when (this) {
    "dumbbell" -> R.drawable.exercise_icon_dumbbell
    "rock-climbing" -> R.drawable.exercise_icon_rock_climbing
    "sit-and-reach" -> R.drawable.exercise_icon_sit_and_reach
    "box-jump" -> R.drawable.exercise_icon_box_jump
    "football-dribble" -> R.drawable.exercise_icon_football_dribble
    "badminton" -> R.drawable.exercise_icon_badminton
    "baseball" -> R.drawable.exercise_icon_baseball
    "jumping-jacks" -> R.drawable.exercise_icon_jumping_jacks
    "high-knees" -> R.drawable.exercise_icon_high_knees
    "hurdle-run" -> R.drawable.exercise_icon_hurdle_run
    "shuttle-run" -> R.drawable.exercise_icon_shuttle_run
    "boxing" -> R.drawable.exercise_icon_boxing
    "hula-hoop" -> R.drawable.exercise_icon_hula_hoop
    "pickleball" -> R.drawable.exercise_icon_pickleball
    "volleyball" -> R.drawable.exercise_icon_volleyball
    "skateboard" -> R.drawable.exercise_icon_skateboard
    "weave-run" -> R.drawable.exercise_icon_weave_run
    "textbook" -> R.drawable.exercise_icon_textbook
    "fencing" -> R.drawable.exercise_icon_fencing
    "jump-rope-time" -> R.drawable.exercise_icon_jump_rope_time
    "rowing" -> R.drawable.exercise_icon_rowing
    "sit-up" -> R.drawable.exercise_icon_sit_up
    "skiing" -> R.drawable.exercise_icon_skiing
    "sprint" -> R.drawable.exercise_icon_sprint
    "tennis" -> R.drawable.exercise_icon_tennis
    "archery" -> R.drawable.exercise_icon_archery
    "high-jump" -> R.drawable.exercise_icon_high_jump
    "frisbee" -> R.drawable.exercise_icon_frisbee
    "pilates" -> R.drawable.exercise_icon_pilates
    "homework" -> R.drawable.exercise_icon_homework
    "shot-put" -> R.drawable.exercise_icon_shot_put
    "pull-up" -> R.drawable.exercise_icon_pull_up
    "push-up" -> R.drawable.exercise_icon_push_up
    "swimming" -> R.drawable.exercise_icon_swimming
    "treadmill" -> R.drawable.exercise_icon_treadmill
    "gymnastics" -> R.drawable.exercise_icon_gymnastics
    "golf" -> R.drawable.exercise_icon_golf
    "aerobics" -> R.drawable.exercise_icon_aerobics
    "bowling" -> R.drawable.exercise_icon_bowling
    "long-distance-run" -> R.drawable.exercise_icon_long_distance_run
    "long-jump" -> R.drawable.exercise_icon_long_jump
    "dance" -> R.drawable.exercise_icon_dance
    "darts" -> R.drawable.exercise_icon_darts
    "plank" -> R.drawable.exercise_icon_plank
    "rugby" -> R.drawable.exercise_icon_rugby
    "squat" -> R.drawable.exercise_icon_squat
    "martial-arts" -> R.drawable.exercise_icon_martial_arts
    "table-tennis" -> R.drawable.exercise_icon_table_tennis
    "football" -> R.drawable.exercise_icon_football
    "jump-rope" -> R.drawable.exercise_icon_jump_rope
    "taekwondo" -> R.drawable.exercise_icon_taekwondo
    "standing-long-jump" -> R.drawable.exercise_icon_standing_long_jump
    "basketball" -> R.drawable.exercise_icon_basketball
    "roller-skating" -> R.drawable.exercise_icon_roller_skating
    "strength-training" -> R.drawable.exercise_icon_strength_training
    "reading" -> R.drawable.exercise_icon_reading
    "walking" -> R.drawable.exercise_icon_walking
    "cycling" -> R.drawable.exercise_icon_cycling
    "softball" -> R.drawable.exercise_icon_softball
    "speed-skating" -> R.drawable.exercise_icon_speed_skating
    "daily-record" -> R.drawable.exercise_icon_daily_record
    "default" -> R.drawable.exercise_icon_default
    "running" -> R.drawable.exercise_icon_running
    "billiards" -> R.drawable.exercise_icon_billiards
    "setting" -> R.drawable.exercise_icon_setting
    "yoga-stretch" -> R.drawable.exercise_icon_yoga_stretch
    "backpack" -> R.drawable.exercise_icon_backpack
    "shuttlecock-kicking" -> R.drawable.exercise_icon_shuttlecock_kicking
    else -> null
}
