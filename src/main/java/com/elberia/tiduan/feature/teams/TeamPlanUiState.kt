/*
 * Bundles the preview and list sub-states into one value, each default-constructed.
 */
package com.elberia.tiduan.feature.teams

data class TeamPlanUiState(
    val preview: TeamPlanPreviewUiState = TeamPlanPreviewUiState(),
    val list: TeamPlanListUiState = TeamPlanListUiState(),
)
