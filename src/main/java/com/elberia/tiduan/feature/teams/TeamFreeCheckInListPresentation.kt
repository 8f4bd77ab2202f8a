/*
 * Holds which member-summary and invite cards the check-in list shows, plus an optional empty-card
 * message.
 */
package com.elberia.tiduan.feature.teams

data class TeamFreeCheckInListPresentation(
    val showsMemberSummaryCard: Boolean,
    val showsInviteMembersCard: Boolean,
    val emptyCardMessage: String?,
)
