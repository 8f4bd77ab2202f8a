/*
 * Two member-management modes; unlike the sibling team enums, this one carries no serializer
 * annotation.
 */
package com.elberia.tiduan.core.team

enum class TeamMemberManagementMode {
    adminRemoval,
    ownerManagement,
}
