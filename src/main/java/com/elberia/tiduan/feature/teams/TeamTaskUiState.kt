/*
 * Groups the preview and list states for team task screens, both with defaults.
 */
package com.elberia.tiduan.feature.teams

data class TeamTaskUiState(
    val preview: TeamTaskPreviewUiState = TeamTaskPreviewUiState(),
    val list: TeamTaskListUiState = TeamTaskListUiState(),
)
