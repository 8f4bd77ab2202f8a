package com.elberia.tiduan.feature.home

import com.elberia.tiduan.core.team.TeamView
import com.elberia.tiduan.core.team.displayMembers
import com.elberia.tiduan.core.team.getTeamDisplayName
import com.elberia.tiduan.core.tiduan.TiduanExerciseProjectView
import com.elberia.tiduan.core.tiduan.TiduanExerciseRecordView

import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

/**
 * Search order is visible projects, then section projects, then the flat list; the first id match
 * wins and null means none.
 */
internal fun TiduanHomeUiState.projectByIdForEditor(projectId: String): TiduanExerciseProjectView? =
    projectList.visibleProjects.firstOrNull { it.project.id == projectId }?.project
        ?: projectList.availableSections.asSequence().flatMap { it.projects.asSequence() }.firstOrNull { it.project.id == projectId }?.project
        ?: projects.firstOrNull { it.id == projectId }

/**
 * A null or blank unit code returns the receiver itself. Otherwise the value is trimmed, so " kg "
 * is stored as "kg", replacing any existing key.
 */
internal fun JsonObject.withSelectedVariantUnitCode(unitCode: String?): JsonObject {
    val safeUnitCode = unitCode?.trim()?.ifEmpty { null } ?: return this
    return buildJsonObject {
        forEach { (key, value) -> put(key, value) }
        put("selectedVariantUnitCode", safeUnitCode)
    }
}

/**
 * At most four members. The label is the first character of the display name, or "队" when the name
 * is blank.
 */
internal fun TeamView.pendingCheckInAvatarCells(): List<TiduanHomePendingCheckInAvatarCell> =
    displayMembers(this)
        .take(4)
        .map { member ->
            val safeCharacter = getTeamDisplayName(member)
                .trim()
                .take(1)
                .ifEmpty { "队" }
            // Blank ids and URLs become null.
            TiduanHomePendingCheckInAvatarCell(
                avatarFileId = member.user.avatarFileId?.trim()?.ifEmpty { null },
                avatarUrl = member.user.avatarUrl?.trim()?.ifEmpty { null },
                fallbackLabel = safeCharacter,
            )
        }

/**
 * Both lists keep their order, and an existing record wins over a later one with the same id.
 */
internal fun mergePersonalRecords(
    records: List<TiduanExerciseRecordView>,
    nextRecords: List<TiduanExerciseRecordView>,
): List<TiduanExerciseRecordView> {
    val existingIds = records.mapTo(linkedSetOf()) { it.id }
    // Adding to the set also drops duplicates inside nextRecords.
    return records + nextRecords.filter { existingIds.add(it.id) }
}

/**
 * The new record goes first and replaces any entry with its id. The total grows only when the id
 * is new.
 */
internal fun TiduanHomePersonalRecordsState.withCreatedRecord(
    record: TiduanExerciseRecordView,
): TiduanHomePersonalRecordsState {
    val duplicate = records.any { it.id == record.id }
    return copy(
        errorMessage = null,
        isCreatingRecord = false,
        isUploadingMedia = false,
        createErrorMessage = null,
        records = listOf(record) + records.filter { it.id != record.id },
        nextCursor = record.id,
        total = if (duplicate) {
            total
        } else {
            total + 1
        },
    )
}

internal fun recordCoverFileIds(record: TiduanExerciseRecordView): List<String> =
    listOfNotNull(record.coverFileId)

/**
 * The order is cover, images, video, then avatar, with nulls skipped. Repeats keep their first
 * position.
 */
internal fun recordDetailFileIds(record: TiduanExerciseRecordView): List<String> =
    buildList {
        record.coverFileId?.let(::add)
        addAll(record.imageFileIds)
        record.videoFileId?.let(::add)
        record.user.avatarFileId?.let(::add)
    }.distinct()
