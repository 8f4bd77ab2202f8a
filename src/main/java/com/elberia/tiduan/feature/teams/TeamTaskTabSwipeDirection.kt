/*
 * Direction of a tab swipe, either toward the previous tab or the next.
 */
package com.elberia.tiduan.feature.teams

enum class TeamTaskTabSwipeDirection {
    previous,
    next,
}
