/*
 * Holds resolved file views keyed by file id, along with the ids whose resolution is still
 * pending.
 */
package com.elberia.tiduan.feature.teams

import com.elberia.tiduan.core.file.BatchResolvedFileView

data class TeamResolvedCoverState(
    val filesById: Map<String, BatchResolvedFileView> = emptyMap(),
    val resolvingFileIds: Set<String> = emptySet(),
)
