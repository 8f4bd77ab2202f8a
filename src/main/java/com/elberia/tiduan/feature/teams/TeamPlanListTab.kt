/*
 * Enumerates two list tabs, current (ordinal 0) and ended (ordinal 1).
 */
package com.elberia.tiduan.feature.teams

enum class TeamPlanListTab { current, ended }
