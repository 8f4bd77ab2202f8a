/*
 * Decides access to team features from VIP status and the calendar date in the Asia/Shanghai time
 * zone. Task statistics are locked unless the entitlement shows active VIP for the team. Check-in
 * records are open for a VIP member-limit tier or active VIP. Otherwise they are open only for
 * today and yesterday, as yyyy-MM-dd strings in Shanghai time.
 */
package com.elberia.tiduan.feature.teams

import com.elberia.tiduan.core.team.TeamMemberLimitTier
import com.elberia.tiduan.core.team.TeamView
import com.elberia.tiduan.core.tiduan.TiduanEntitlementView
import com.elberia.tiduan.core.tiduan.tiduanTeamHasActiveVip

import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.Locale
import java.util.TimeZone

fun tiduanTeamTaskStatisticsLocked(entitlement: TiduanEntitlementView?, teamId: String): Boolean =
    !tiduanTeamHasActiveVip(entitlement, teamId)

fun tiduanTeamCanViewCheckInRecords(
    team: TeamView,
    entitlement: TiduanEntitlementView?,
    dateString: String,
    today: Date = Date(),
): Boolean =
    team.memberLimitTier == TeamMemberLimitTier.vip ||
        tiduanTeamHasActiveVip(entitlement, team.id) ||
        dateString == shanghaiDateString(dayOffset = -1, relativeTo = today) ||
        dateString == shanghaiDateString(dayOffset = 0, relativeTo = today)

/**
 * Counts days in Shanghai time: at 01:00 there on day D, offset 0 gives D and -1 gives D-1, even
 * though UTC is still on D-1.
 */
private fun shanghaiDateString(dayOffset: Int, relativeTo: Date): String =
    Calendar.getInstance(teamVipAccessTimeZone, Locale.US).apply {
        time = relativeTo
        add(Calendar.DAY_OF_YEAR, dayOffset)
    }.let { calendar ->
        TeamVipAccessDateFormatter.format(calendar.time)
    }

private val teamVipAccessTimeZone: TimeZone = TimeZone.getTimeZone("Asia/Shanghai")

/**
 * Formats in the same zone as the calendar, so the string names the Shanghai day computed above.
 */
private val TeamVipAccessDateFormatter: SimpleDateFormat =
    SimpleDateFormat("yyyy-MM-dd", Locale.US).apply {
        isLenient = false
        timeZone = teamVipAccessTimeZone
    }
